/*
 * Handles breeder sign-up and phone-based login against the user repository. Registration checks
 * the logo, email, phone and sheepfold name in turn, stores the logo, then saves an inactive
 * ELEVEUR account and returns its identity without a token. Login finds the user by phone, checks
 * the encoded password and the active flag, then loads user details by email and asks JwtService
 * for a token. An account created by register cannot log in until its actif flag is set to true
 * elsewhere.
 */
package sn.ladoum.bergerie.auth;

import lombok.RequiredArgsConstructor;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

import sn.ladoum.bergerie.auth.dto.AuthResponse;
import sn.ladoum.bergerie.auth.dto.LoginRequest;
import sn.ladoum.bergerie.auth.dto.RegisterRequest;
import sn.ladoum.bergerie.entity.Utilisateur;
import sn.ladoum.bergerie.entity.enums.Role;
import sn.ladoum.bergerie.repository.UtilisateurRepository;
import sn.ladoum.bergerie.security.CustomUserDetailsService;
import sn.ladoum.bergerie.security.JwtService;
import sn.ladoum.bergerie.storage.FileStorageService;

@Service
@RequiredArgsConstructor
public class AuthService {

    private final UtilisateurRepository      utilisateurRepository;
    private final PasswordEncoder            passwordEncoder;
    private final JwtService                 jwtService;
    private final CustomUserDetailsService   userDetailsService;
    private final FileStorageService         fileStorageService;

    /**
     * Inscription d'un éleveur.
     * - logo OBLIGATOIRE (image) ;
     * - compte créé INACTIF (actif = false) : aucune connexion possible tant
     *   qu'un admin n'a pas validé la souscription ;
     * - aucun token renvoyé : l'éleveur sera informé "en attente de validation".
     */
    @Transactional
    public AuthResponse register(RegisterRequest request, MultipartFile logo) {
        // The logo is checked first, and the file is stored only after every uniqueness check
        // passes, so a rejected request stores no file.
        if (logo == null || logo.isEmpty()) {
            throw new IllegalArgumentException("Le logo de la bergerie est obligatoire.");
        }
        if (utilisateurRepository.existsByEmail(request.getEmail())) {
            throw new IllegalArgumentException("Un utilisateur existe déjà avec cet email.");
        }
        // Téléphone : un compte = un téléphone (identifiant de connexion).
        String telephone = request.getTelephone() == null ? "" : request.getTelephone().trim();
        if (telephone.isEmpty()) {
            throw new IllegalArgumentException("Le téléphone est obligatoire.");
        }
        if (utilisateurRepository.existsByTelephone(telephone)) {
            throw new IllegalArgumentException("Un utilisateur existe déjà avec ce téléphone.");
        }
        // Nom de bergerie : obligatoire et UNIQUE (insensible à la casse).
        String nomBergerie = request.getNomBergerie() == null ? "" : request.getNomBergerie().trim();
        if (nomBergerie.isEmpty()) {
            throw new IllegalArgumentException("Le nom de la bergerie est obligatoire.");
        }
        // Uniqueness ignores case, so "Bergerie Alpha" is refused when "BERGERIE ALPHA" already
        // exists.
        if (utilisateurRepository.existsByNomBergerieIgnoreCase(nomBergerie)) {
            throw new IllegalArgumentException("Une bergerie porte déjà ce nom (" + nomBergerie + "). Choisissez un autre nom.");
        }

        String logoUrl = fileStorageService.store(logo, "logos");

        // Only the encoded password is stored; login later compares the raw input against it with
        // passwordEncoder.matches.
        Utilisateur user = Utilisateur.builder()
                .nom(request.getNom())
                .email(request.getEmail())
                .motDePasse(passwordEncoder.encode(request.getMotDePasse()))
                .role(Role.ELEVEUR)
                .actif(false)                 // inactif tant que l'admin n'a pas validé
                .nomBergerie(nomBergerie)
                .logo(logoUrl)
                .adresse(request.getAdresse())
                .telephone(telephone)
                .build();
        utilisateurRepository.save(user);

        // Pas de token : en attente de validation par l'admin.
        return AuthResponse.builder()
                .token(null)
                .email(user.getEmail())
                .nom(user.getNom())
                .role(user.getRole())
                .build();
    }

    /** Connexion par TÉLÉPHONE + mot de passe ; refuse un compte désactivé (non validé). */
    public AuthResponse login(LoginRequest request) {
        // An unknown phone and a wrong password raise the same BadCredentialsException message, so
        // the response does not reveal which check failed.
        Utilisateur user = utilisateurRepository.findByTelephone(request.getTelephone())
                .orElseThrow(() -> new BadCredentialsException("Téléphone ou mot de passe incorrect"));

        if (!passwordEncoder.matches(request.getMotDePasse(), user.getMotDePasse())) {
            throw new BadCredentialsException("Téléphone ou mot de passe incorrect");
        }
        // This check runs after the password check, so the pending-activation message goes only to
        // a caller with the right password; Boolean.TRUE.equals also treats a null actif as
        // inactive.
        if (!Boolean.TRUE.equals(user.getActif())) {
            throw new DisabledException("Compte en attente d'activation par un administrateur.");
        }

        // User details are loaded by email, not by phone, so the token is built from what
        // CustomUserDetailsService returns for that email.
        UserDetails userDetails = userDetailsService.loadUserByUsername(user.getEmail());
        String token = jwtService.generateToken(userDetails);

        return AuthResponse.builder()
                .token(token)
                .email(user.getEmail())
                .nom(user.getNom())
                .role(user.getRole())
                .build();
    }
}
