package sn.ladoum.bergerie;

import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Job 17 : transferts entre bergeries. */
class TransfertTest extends ApiTestSupport {

    private long initier(String token, long moutonId, long destinationId) throws Exception {
        return body(mvc.perform(jsonBody(auth(post("/transferts"), token),
                Map.of("moutonId", moutonId, "destinationId", destinationId, "note", "Vente")))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.statut").value("EN_ATTENTE"))).get("id").asLong();
    }

    @Test
    void transfertAccepteChangeLeProprietaire() throws Exception {
        Eleveur source = nouvelEleveur();
        Eleveur destination = nouvelEleveur();
        long m = creerMouton(source.token(), "Voyageur", "MALE", LocalDate.of(2022, 1, 1), Map.of()).get("id").asLong();
        long t = initier(source.token(), m, destination.id());

        mvc.perform(auth(get("/transferts/entrants"), destination.token())).andExpect(jsonPath("$[*].id", hasItem((int) t)));
        mvc.perform(auth(get("/transferts/sortants"), source.token())).andExpect(jsonPath("$[*].id", hasItem((int) t)));
        mvc.perform(auth(get("/transferts"), destination.token())).andExpect(jsonPath("$[*].id", hasItem((int) t)));
        mvc.perform(auth(get("/transferts"), nouvelEleveur().token())).andExpect(jsonPath("$[*].id", not(hasItem((int) t))));

        mvc.perform(auth(post("/transferts/" + t + "/accepter"), destination.token()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.statut").value("ACCEPTE"));
        mvc.perform(auth(get("/moutons/" + m), destination.token()))
                .andExpect(jsonPath("$.eleveurId").value(destination.id()));
        mvc.perform(auth(get("/moutons/" + m), source.token())).andExpect(status().isForbidden());
        mvc.perform(auth(get("/transferts/historique/" + m), source.token()))
                .andExpect(jsonPath("$[0].sourceId").value(source.id()));
        mvc.perform(get("/transferts/historique/" + m + "/public")).andExpect(jsonPath("$[0].statut").value("ACCEPTE"));
        mvc.perform(auth(get("/transferts/historique/" + m), nouvelEleveur().token())).andExpect(status().isForbidden());
    }

    @Test
    void reglesDeRefusEtDAnnulation() throws Exception {
        Eleveur source = nouvelEleveur();
        Eleveur destination = nouvelEleveur();
        long m = creerMouton(source.token(), "Convoité", "MALE", LocalDate.of(2022, 1, 1), Map.of()).get("id").asLong();
        mvc.perform(jsonBody(auth(post("/transferts"), destination.token()),
                Map.of("moutonId", m, "destinationId", destination.id()))).andExpect(status().isForbidden());
        mvc.perform(jsonBody(auth(post("/transferts"), source.token()),
                Map.of("moutonId", m, "destinationId", source.id()))).andExpect(status().isBadRequest());

        long t = initier(source.token(), m, destination.id());
        mvc.perform(jsonBody(auth(post("/transferts"), source.token()),
                Map.of("moutonId", m, "destinationId", destination.id()))).andExpect(status().isConflict());
        mvc.perform(auth(post("/transferts/" + t + "/accepter"), source.token())).andExpect(status().isForbidden());
        mvc.perform(auth(post("/transferts/" + t + "/refuser"), source.token())).andExpect(status().isForbidden());
        mvc.perform(auth(post("/transferts/" + t + "/annuler"), destination.token())).andExpect(status().isForbidden());
        mvc.perform(jsonBody(auth(post("/transferts/" + t + "/refuser"), destination.token()), Map.of("motif", "Trop cher")))
                .andExpect(jsonPath("$.statut").value("REFUSE"))
                .andExpect(jsonPath("$.motifRefus").value("Trop cher"));
        mvc.perform(auth(post("/transferts/" + t + "/accepter"), destination.token())).andExpect(status().isConflict());

        long t2 = initier(source.token(), m, destination.id());
        mvc.perform(auth(post("/transferts/" + t2 + "/annuler"), source.token()))
                .andExpect(jsonPath("$.statut").value("ANNULE"));
        mvc.perform(auth(get("/moutons/" + m), source.token())).andExpect(jsonPath("$.eleveurId").value(source.id()));
    }
}
