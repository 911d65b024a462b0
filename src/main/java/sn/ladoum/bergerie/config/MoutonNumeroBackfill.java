/*
 * Runs at startup and fills in missing identification numbers for sheep. It loads every sheep,
 * keeps those whose number is null or blank, and asks MoutonService.genererNumero for a number
 * built from the birth date and id. Its @Order(1) makes it run before NaissanceAgneauBackfill,
 * which has @Order(100).
 */
package sn.ladoum.bergerie.config;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.CommandLineRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import sn.ladoum.bergerie.entity.Mouton;
import sn.ladoum.bergerie.repository.MoutonRepository;
import sn.ladoum.bergerie.service.MoutonService;

/**
 * Attribue un numéro d'identification à tous les moutons qui n'en ont pas encore.
 * Idempotent : ne touche que les moutons dont numeroIdentification est null/vide.
 */
@Slf4j
@Component
@Order(1)
@RequiredArgsConstructor
public class MoutonNumeroBackfill implements CommandLineRunner {

    private final MoutonRepository moutonRepository;

    @Override
    @Transactional
    public void run(String... args) {
        List<Mouton> sansNumero = moutonRepository.findAll().stream()
                .filter(m -> m.getNumeroIdentification() == null || m.getNumeroIdentification().isBlank())
                .toList();
        // When every sheep already has a number, it returns before logging, so a normal start
        // writes nothing.
        if (sansNumero.isEmpty()) return;

        log.info("Backfill numeroIdentification : {} mouton(s) à renseigner…", sansNumero.size());
        int ok = 0;
        for (Mouton m : sansNumero) {
            String numero = MoutonService.genererNumero(m.getDateNaissance(), m.getId());
            // A null result leaves the sheep unnumbered and uncounted, so that sheep is tried
            // again on the next start.
            if (numero != null) {
                m.setNumeroIdentification(numero);
                moutonRepository.save(m);
                ok++;
            }
        }
        log.info("Backfill numeroIdentification : {} mouton(s) mis à jour.", ok);
    }
}
