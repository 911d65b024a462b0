/*
 * Checks the pedigree tree on its private route, which needs a token and ownership, and on its
 * public one, which needs neither. A twelve-generation line of fathers lets the test see how deep
 * the tree goes: requested depths are held between 1 and 10, and some default applies when no
 * depth is given.
 */
package sn.ladoum.bergerie;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Job 12 : arbre généalogique privé et public. */
class LigneeTest extends ApiTestSupport {

    @Test
    void arbreALaProfondeurDemandeeEntre1Et10() throws Exception {
        Eleveur e = nouvelEleveur();
        // une lignée de 12 générations par les pères
        long pere = creerMouton(e.token(), "G0", "MALE", LocalDate.of(2010, 1, 1), Map.of()).get("id").asLong();
        // Builds G1 to G11, each the son of the previous one, so the subject's father ends up
        // being G11.
        for (int g = 1; g < 12; g++) {
            pere = creerMouton(e.token(), "G" + g, "MALE", LocalDate.of(2010 + g, 1, 1),
                    Map.of("pereId", pere)).get("id").asLong();
        }
        long mere = creerMouton(e.token(), "Mère", "FEMELLE", LocalDate.of(2020, 1, 1), Map.of()).get("id").asLong();
        long id = creerMouton(e.token(), "Sujet", "MALE", LocalDate.of(2024, 1, 1),
                Map.of("pereId", pere, "mereId", mere)).get("id").asLong();

        // Depth 2 gives parents and grandparents: father's father is G10, and nothing lies beyond.
        mvc.perform(auth(get("/lignee/" + id).param("profondeur", "2"), e.token()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.nom").value("Sujet"))
                .andExpect(jsonPath("$.mere.nom").value("Mère"))
                .andExpect(jsonPath("$.pere.pere.nom").value("G10"))
                .andExpect(jsonPath("$.pere.pere.pere").doesNotExist());
        // A depth of 0 is raised to 1, so only the parents appear.
        mvc.perform(get("/lignee/" + id + "/public").param("profondeur", "0"))
                .andExpect(jsonPath("$.pere.nom").value("G11"))
                .andExpect(jsonPath("$.pere.pere").doesNotExist());
        // A depth of 50 is lowered to 10. Ten "pere" steps from the subject go G11, G10 … G2,
        // since step k reaches G(12−k); an eleventh step does not exist.
        mvc.perform(get("/lignee/" + id + "/public").param("profondeur", "50"))
                .andExpect(jsonPath("$.pere.pere.pere.pere.pere.pere.pere.pere.pere.pere.nom").value("G2"))
                .andExpect(jsonPath("$.pere.pere.pere.pere.pere.pere.pere.pere.pere.pere.pere").doesNotExist());
        // With no depth given, the tree still reaches at least the great-grandfather, G9.
        mvc.perform(get("/lignee/" + id + "/public")).andExpect(jsonPath("$.pere.pere.pere.nom").value("G9"));

        // A breeder who doesn't own the sheep gets 403 on the private route, and a request with no
        // token gets 401.
        mvc.perform(auth(get("/lignee/" + id), nouvelEleveur().token())).andExpect(status().isForbidden());
        mvc.perform(get("/lignee/" + id)).andExpect(status().isUnauthorized());
    }
}
