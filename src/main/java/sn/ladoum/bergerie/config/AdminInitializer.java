/*
 * Runs at startup as a CommandLineRunner ordered 0 and makes sure at least one administrator
 * exists. When the repository returns no user with role ADMIN, it saves one active account built
 * from the app.admin.* properties. The password is hashed through the injected PasswordEncoder
 * before saving, so the stored value is never the configured clear text.
 */
package sn.ladoum.bergerie.config;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.core.annotation.Order;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import sn.ladoum.bergerie.entity.Utilisateur;
import sn.ladoum.bergerie.entity.enums.Role;
import sn.ladoum.bergerie.repository.UtilisateurRepository;

/**
 * Premier démarrage : crée un compte ADMIN depuis les paramètres app.admin.*
 * s'il n'en existe aucun, pour pouvoir valider les inscriptions.
 */
@Slf4j
@Component
@Order(0)
@RequiredArgsConstructor
public class AdminInitializer implements CommandLineRunner {

    private final UtilisateurRepository utilisateurRepository;
    private final PasswordEncoder passwordEncoder;

    @Value("${app.admin.nom}")
    private String nom;

    @Value("${app.admin.email}")
    private String email;

    @Value("${app.admin.telephone}")
    private String telephone;

    @Value("${app.admin.mot-de-passe}")
    private String motDePasse;

    @Override
    @Transactional
    public void run(String... args) {
        // Any existing admin, whatever its email, skips creation, so later edits to the
        // app.admin.* properties are not applied to an account already saved; the check and the
        // save run in one transaction.
        if (!utilisateurRepository.findByRole(Role.ADMIN).isEmpty()) return;
        utilisateurRepository.save(Utilisateur.builder()
                .nom(nom)
                .email(email)
                .telephone(telephone)
                .motDePasse(passwordEncoder.encode(motDePasse))
                .role(Role.ADMIN)
                .actif(true)
                .build());
        // Only the email is logged, never the password.
        log.info("Compte administrateur initial créé ({}).", email);
    }
}
