/*
 * At startup, links lambs that have no Naissance to the birth record with the same mother and
 * birth date. It walks every Naissance, asks the repository for sheep with that mother id, that
 * birth date and no naissance yet, sets the link and saves them. It runs after
 * MoutonNumeroBackfill because its @Order value is higher.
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
import sn.ladoum.bergerie.entity.Naissance;
import sn.ladoum.bergerie.repository.MoutonRepository;
import sn.ladoum.bergerie.repository.NaissanceRepository;

/**
 * Rattache les agneaux orphelins (naissance = null mais mère + date renseignées)
 * à leur Naissance correspondante.
 * Idempotent : matche la Naissance par (mère, date).
 */
@Slf4j
@Component
@Order(100)
@RequiredArgsConstructor
public class NaissanceAgneauBackfill implements CommandLineRunner {

    private final NaissanceRepository naissanceRepository;
    private final MoutonRepository moutonRepository;

    @Override
    @Transactional
    public void run(String... args) {
        int total = 0;
        for (Naissance n : naissanceRepository.findAll()) {
            // A birth record without a mother or a date cannot be matched, so it is skipped.
            if (n.getMere() == null || n.getDate() == null) continue;
            // The query returns only lambs whose naissance is still null, so a lamb already linked
            // is never reassigned on a later run.
            List<Mouton> orphelins = moutonRepository.findByMereIdAndDateNaissanceAndNaissanceIsNull(
                    n.getMere().getId(), n.getDate());
            for (Mouton m : orphelins) {
                m.setNaissance(n);
                total++;
            }
            // A save is issued only when this birth record matched at least one lamb.
            if (!orphelins.isEmpty()) moutonRepository.saveAll(orphelins);
        }
        // The summary is logged only when at least one lamb was linked.
        if (total > 0) {
            log.info("Backfill naissance↔agneaux : {} mouton(s) rattaché(s) à leur naissance.", total);
        }
    }
}
