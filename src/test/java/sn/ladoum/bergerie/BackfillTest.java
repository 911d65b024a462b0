/*
 * Checks the two repair jobs by building the broken state each one targets, calling them directly,
 * and then reading the result back. One sheep is saved with no identification number. A lamb is
 * linked to its mother before a birth record exists for it.
 */
package sn.ladoum.bergerie;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import sn.ladoum.bergerie.config.MoutonNumeroBackfill;
import sn.ladoum.bergerie.config.NaissanceAgneauBackfill;
import sn.ladoum.bergerie.entity.Mouton;
import sn.ladoum.bergerie.entity.enums.Sexe;
import sn.ladoum.bergerie.entity.enums.StatutMouton;
import sn.ladoum.bergerie.repository.MoutonRepository;

/** Job 19 : réparations au démarrage (numéros manquants, agneaux orphelins). */
class BackfillTest extends ApiTestSupport {

    @Autowired
    private MoutonNumeroBackfill moutonNumeroBackfill;

    @Autowired
    private NaissanceAgneauBackfill naissanceAgneauBackfill;

    @Autowired
    private MoutonRepository moutonRepository;

    @Test
    void numeroteLesMoutonsSansNumeroEtRattacheLesOrphelins() throws Exception {
        // Saved through the repository instead of POST /moutons, so it gets no identification
        // number, which the numbering job must then fill in.
        Mouton ancien = moutonRepository.save(Mouton.builder().nom("Ancien").sexe(Sexe.MALE)
                .dateNaissance(LocalDate.of(2019, 7, 4)).statut(StatutMouton.VIVANT).build());

        Eleveur e = nouvelEleveur();
        long mere = creerMouton(e.token(), "Brebis", "FEMELLE", LocalDate.of(2020, 1, 1), Map.of()).get("id").asLong();
        // The lamb exists before any birth record, so no birth lists it yet.
        long orphelin = creerMouton(e.token(), "Orphelin", "MALE", LocalDate.of(2025, 4, 2),
                Map.of("mereId", mere)).get("id").asLong();
        // This birth has the orphan's mother and date and one lamb, and starts with no lamb
        // attached.
        long naissance = body(mvc.perform(jsonBody(auth(post("/naissances"), e.token()),
                Map.of("date", "2025-04-02", "mereId", mere, "nombrePetits", 1))).andExpect(status().isCreated()))
                .get("id").asLong();

        // Called directly because the rows created in this test did not exist when the application
        // started.
        moutonNumeroBackfill.run();
        naissanceAgneauBackfill.run();

        // Expected format: the birth date as ddMMyyyy, then '#', then the id; 4 July 2019 gives
        // "04072019#" followed by the id.
        assertThat(moutonRepository.findById(ancien.getId()).orElseThrow().getNumeroIdentification())
                .isEqualTo("04072019#" + ancien.getId());
        mvc.perform(auth(get("/naissances/" + naissance), e.token()))
                .andExpect(jsonPath("$.agneaux[0].id").value(orphelin));
    }
}
