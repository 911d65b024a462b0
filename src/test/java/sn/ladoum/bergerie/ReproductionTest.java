/*
 * Integration tests drive the birth, complete-birth, mating and reproductive-state endpoints
 * through MockMvc, each against freshly created breeders. The helpers register a ewe or ram, post
 * a mating while asserting an exact status, or post a complete birth with two lambs, and each
 * returns the JSON body. Every expected date is an offset from a single "today". Calls made with a
 * second breeder's token check ownership, expecting 403 or an empty list, and the admin token is
 * used where the owner is refused.
 */
package sn.ladoum.bergerie;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Jobs 13 à 16 : naissances, naissance complète, saillies, état reproducteur. */
class ReproductionTest extends ApiTestSupport {

    /**
     * Fixed once when the class loads; expected due dates, rest periods and lamb identifiers are
     * all computed as offsets from this value.
     */
    private static final LocalDate AUJOURDHUI = LocalDate.now();

    /**
     * Birth date 2020-01-01 makes the animal old enough to pass the "too young" check that later
     * blocks the newborn lamb.
     */
    private long mouton(Eleveur e, String nom, String sexe) throws Exception {
        return creerMouton(e.token(), nom, sexe, LocalDate.of(2020, 1, 1), Map.of()).get("id").asLong();
    }

    /**
     * Asserts the exact status rather than success and still returns the body, so callers can read
     * either the created id or the error message.
     */
    private JsonNode saillir(Eleveur e, long mere, long pere, LocalDate date, int statutAttendu) throws Exception {
        return body(mvc.perform(jsonBody(auth(post("/saillies"), e.token()),
                Map.of("mereId", mere, "pereId", pere, "date", date.toString())))
                .andExpect(status().is(statutAttendu)));
    }

    /**
     * Default payload is today's date and two lambs, the female listed first, so tests can read
     * the female as agneaux/0. Keys in extra override the defaults through putAll. No status is
     * asserted here.
     */
    private JsonNode naissanceComplete(String token, long mere, long pere, Map<String, Object> extra) throws Exception {
        Map<String, Object> dto = new HashMap<>(Map.of("date", AUJOURDHUI.toString(), "mereId", mere,
                "pereId", pere, "agneaux", List.of(Map.of("nom", "Agnelle", "sexe", "FEMELLE"),
                        Map.of("nom", "Agneau", "sexe", "MALE", "couleur", "Blanc"))));
        dto.putAll(extra);
        return body(mvc.perform(jsonBody(auth(post("/naissances/complete"), token), dto)));
    }

    @Test
    void naissances() throws Exception {
        Eleveur e = nouvelEleveur();
        long mere = mouton(e, "Brebis", "FEMELLE");
        long pere = mouton(e, "Bélier", "MALE");
        // A mutable HashMap lets later steps swap pereId and mereId on the same payload.
        Map<String, Object> dto = new HashMap<>(Map.of("date", "2025-03-01", "mereId", mere, "nombrePetits", 2));
        long id = body(mvc.perform(jsonBody(auth(post("/naissances"), e.token()), dto))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.mereNom").value("Brebis"))).get("id").asLong();
        // The id is cast to int because jsonPath reads small JSON numbers as Integer, and hasItem
        // would not match a Long.
        mvc.perform(auth(get("/naissances"), e.token())).andExpect(jsonPath("$[*].id", hasItem((int) id)));
        dto.put("pereId", pere);
        mvc.perform(jsonBody(auth(put("/naissances/" + id), e.token()), dto)).andExpect(jsonPath("$.pereNom").value("Bélier"));
        // Using the ram as mother makes the update invalid, so 400 is expected.
        dto.put("mereId", pere);
        mvc.perform(jsonBody(auth(put("/naissances/" + id), e.token()), dto)).andExpect(status().isBadRequest());

        // A second breeder gets 403 on another's record and sees none of it in its own list.
        Eleveur autre = nouvelEleveur();
        mvc.perform(auth(get("/naissances/" + id), autre.token())).andExpect(status().isForbidden());
        mvc.perform(auth(get("/naissances"), autre.token())).andExpect(jsonPath("$.length()").value(0));
        // Creating a birth for a ewe owned by someone else is refused with 403.
        mvc.perform(jsonBody(auth(post("/naissances"), autre.token()), Map.of("date", "2025-03-01", "mereId", mere,
                "nombrePetits", 1))).andExpect(status().isForbidden());
        // The owner cannot delete a birth, but the admin can, after which the owner gets 404.
        mvc.perform(auth(delete("/naissances/" + id), e.token())).andExpect(status().isForbidden());
        mvc.perform(auth(delete("/naissances/" + id), adminToken())).andExpect(status().isNoContent());
        mvc.perform(auth(get("/naissances/" + id), e.token())).andExpect(status().isNotFound());
    }

    @Test
    void naissanceCompleteClotureLaSaillieEtNumeroteLesAgneaux() throws Exception {
        Eleveur e = nouvelEleveur();
        long mere = mouton(e, "Brebis", "FEMELLE");
        long pere = mouton(e, "Bélier", "MALE");
        // Mating 150 days ago puts the expected lambing exactly on today.
        long saillie = saillir(e, mere, pere, AUJOURDHUI.minusDays(150), 201).get("id").asLong();
        // The admin's complete-birth request omits pereId and is rejected with 400.
        mvc.perform(jsonBody(auth(post("/naissances/complete"), adminToken()), Map.of("date", AUJOURDHUI.toString(),
                "mereId", mere, "agneaux", List.of(Map.of("nom", "A", "sexe", "MALE"))))).andExpect(status().isBadRequest());

        JsonNode r = naissanceComplete(e.token(), mere, pere, Map.of());
        long naissance = r.at("/naissance/id").asLong();
        assertThat(r.at("/naissance/nombrePetits").asInt()).isEqualTo(2);
        assertThat(r.at("/naissance/agneaux").size()).isEqualTo(2);
        for (JsonNode agneau : r.get("agneaux")) {
            // The identifier is the birth date as ddMMyyyy, then "#", then the lamb id; for
            // example, a lamb with id 57 born on 1 March 2025 gets 01032025#57.
            assertThat(agneau.get("numeroIdentification").asText())
                    .isEqualTo(AUJOURDHUI.format(DateTimeFormatter.ofPattern("ddMMyyyy")) + "#" + agneau.get("id").asLong());
            assertThat(agneau.get("eleveurId").asLong()).isEqualTo(e.id());
            assertThat(agneau.get("mereId").asLong()).isEqualTo(mere);
            assertThat(agneau.get("pereId").asLong()).isEqualTo(pere);
        }
        // The complete birth closed the open mating, storing today as the real lambing date and
        // linking the new birth record.
        mvc.perform(auth(get("/saillies/" + saillie), e.token()))
                .andExpect(jsonPath("$.statut").value("TERMINEE"))
                .andExpect(jsonPath("$.dateMiseBasReelle").value(AUJOURDHUI.toString()))
                .andExpect(jsonPath("$.naissanceId").value(naissance));
        // Job 16 : la mère est au repos après la mise bas
        mvc.perform(auth(get("/saillies/etat-reproducteur/" + mere), e.token()))
                .andExpect(jsonPath("$.enGestation").value(false))
                .andExpect(jsonPath("$.derniereMiseBas").value(AUJOURDHUI.toString()))
                .andExpect(jsonPath("$.peutEtreSaillie").value(false))
                .andExpect(jsonPath("$.raisonBlocage").value(startsWith("Repos post mise bas : encore 45")));

        // supprimer la naissance laisse les agneaux, qui redeviennent orphelins
        mvc.perform(auth(delete("/naissances/" + naissance), adminToken())).andExpect(status().isNoContent());
        mvc.perform(auth(get("/moutons/" + r.at("/agneaux/0/id").asLong()), e.token())).andExpect(status().isOk());
    }

    @Test
    void saillies() throws Exception {
        Eleveur e = nouvelEleveur();
        long mere = mouton(e, "Brebis", "FEMELLE");
        long pere = mouton(e, "Bélier", "MALE");
        // Ten days ago plus a 140-day countdown means a 150-day gestation, with status
        // EN_GESTATION at creation.
        JsonNode s = saillir(e, mere, pere, AUJOURDHUI.minusDays(10), 201);
        long id = s.get("id").asLong();
        assertThat(s.get("statut").asText()).isEqualTo("EN_GESTATION");
        assertThat(s.get("dateMiseBasPrevue").asText()).isEqualTo(AUJOURDHUI.plusDays(140).toString());
        assertThat(s.get("joursAvantMiseBas").asInt()).isEqualTo(140);

        mvc.perform(auth(get("/saillies"), e.token())).andExpect(jsonPath("$[*].id", hasItem((int) id)));
        // Moving the mating date back to 20 days ago shifts the due date to today plus 130, so the
        // due date is recomputed on update.
        mvc.perform(jsonBody(auth(put("/saillies/" + id), e.token()),
                        Map.of("date", AUJOURDHUI.minusDays(20).toString(), "mereId", mere, "pereId", pere, "note", "Lot 2")))
                .andExpect(jsonPath("$.dateMiseBasPrevue").value(AUJOURDHUI.plusDays(130).toString()))
                .andExpect(jsonPath("$.note").value("Lot 2"));
        // Confirmation records both the flag and the given date.
        mvc.perform(jsonBody(auth(post("/saillies/" + id + "/confirmer"), e.token()), Map.of("dateConfirmation", "2026-01-02")))
                .andExpect(jsonPath("$.confirmee").value(true))
                .andExpect(jsonPath("$.dateConfirmation").value("2026-01-02"));
        // The state endpoint reflects the updated due date, and a pregnant ewe cannot be mated.
        mvc.perform(auth(get("/saillies/etat-reproducteur/" + mere), e.token()))
                .andExpect(jsonPath("$.enGestation").value(true))
                .andExpect(jsonPath("$.joursAvantMiseBas").value(130))
                .andExpect(jsonPath("$.peutEtreSaillie").value(false));
        // A ram is always blocked, with a fixed reason.
        mvc.perform(auth(get("/saillies/etat-reproducteur/" + pere), e.token()))
                .andExpect(jsonPath("$.raisonBlocage").value("Ce mouton est un mâle."));
        // Another breeder is refused both the mating and the animal's reproductive state.
        String autre = nouvelEleveur().token();
        mvc.perform(auth(get("/saillies/" + id), autre)).andExpect(status().isForbidden());
        mvc.perform(auth(get("/saillies/etat-reproducteur/" + mere), autre)).andExpect(status().isForbidden());

        // The failure reason is sent as a plain-text body and becomes the mating's note.
        mvc.perform(auth(post("/saillies/" + id + "/echec"), e.token()).contentType("text/plain").content("Retour en chaleur"))
                .andExpect(jsonPath("$.statut").value("ECHEC"))
                .andExpect(jsonPath("$.note").value("Retour en chaleur"));
        // After ECHEC, a second failure or a confirmation conflicts, so both transitions require a
        // mating that is still in gestation.
        mvc.perform(auth(post("/saillies/" + id + "/echec"), e.token())).andExpect(status().isConflict());
        mvc.perform(auth(post("/saillies/" + id + "/confirmer"), e.token())).andExpect(status().isConflict());
        // A failed mating frees the ewe for a new mating.
        mvc.perform(auth(get("/saillies/etat-reproducteur/" + mere), e.token()))
                .andExpect(jsonPath("$.peutEtreSaillie").value(true));
        // Unlike a birth, the owner may delete a mating.
        mvc.perform(auth(delete("/saillies/" + id), e.token())).andExpect(status().isNoContent());
        mvc.perform(auth(get("/saillies/" + id), e.token())).andExpect(status().isNotFound());
    }

    @Test
    void gardeFousDeLaSaillie() throws Exception {
        Eleveur e = nouvelEleveur();
        long mere = mouton(e, "Brebis", "FEMELLE");
        long pere = mouton(e, "Bélier", "MALE");
        // Using one animal as both parents is 400, and a stranger mating another breeder's animals
        // is 403.
        saillir(e, pere, pere, AUJOURDHUI, 400);
        saillir(e, mere, mere, AUJOURDHUI, 400);
        saillir(nouvelEleveur(), mere, pere, AUJOURDHUI, 403);

        // Mated 149 days ago, the ewe is still in gestation, so a new mating today conflicts.
        long saillie = saillir(e, mere, pere, AUJOURDHUI.minusDays(149), 201).get("id").asLong();
        assertThat(saillir(e, mere, pere, AUJOURDHUI, 409).get("message").asText()).contains("déjà en gestation");

        // The complete birth today ends the gestation and starts the 45-day rest: day 44 is
        // refused with a message mentioning 45, and day 45 is accepted.
        JsonNode r = naissanceComplete(e.token(), mere, pere, Map.of());
        assertThat(saillir(e, mere, pere, AUJOURDHUI.plusDays(44), 409).get("message").asText()).contains("45");
        saillir(e, mere, pere, AUJOURDHUI.plusDays(45), 201);
        // A mating already closed by a birth can no longer be edited.
        mvc.perform(jsonBody(auth(put("/saillies/" + saillie), e.token()), Map.of("date", AUJOURDHUI.toString(),
                "mereId", mere, "pereId", pere))).andExpect(status().isConflict());

        // The first lamb is the female, born today; at six months she is refused as too young and
        // at seven months accepted, so the minimum age lies between the two.
        long agnelle = r.at("/agneaux/0/id").asLong();
        assertThat(saillir(e, agnelle, pere, AUJOURDHUI.plusMonths(6), 409).get("message").asText()).contains("trop jeune");
        mvc.perform(auth(get("/saillies/etat-reproducteur/" + agnelle), e.token()))
                .andExpect(jsonPath("$.raisonBlocage").value(startsWith("Trop jeune")));
        saillir(e, agnelle, pere, AUJOURDHUI.plusMonths(7), 201);
    }
}
