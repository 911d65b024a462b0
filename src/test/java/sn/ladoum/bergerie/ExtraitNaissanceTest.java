/*
 * Checks the PDF birth certificate endpoint. The owner downloads it; the bytes are parsed with the
 * com.lowagie PDF reader and its text must name the animal, its identification number, both
 * parents and the owner's email. A different breeder asking for the same certificate must get 403.
 */
package sn.ladoum.bergerie;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

/** Job 18 : extrait de naissance PDF. */
class ExtraitNaissanceTest extends ApiTestSupport {

    @Test
    void leProprietaireObtientLExtraitUnAutreEleveurEstRefuse() throws Exception {
        Eleveur e = nouvelEleveur();
        long pere = creerMouton(e.token(), "Bélier Sultan", "MALE", LocalDate.of(2020, 1, 5), Map.of()).get("id").asLong();
        long mere = creerMouton(e.token(), "Brebis Awa", "FEMELLE", LocalDate.of(2021, 3, 9), Map.of()).get("id").asLong();
        JsonNode m = creerMouton(e.token(), "Ndiaga", "MALE", LocalDate.of(2024, 2, 21),
                Map.of("pereId", pere, "mereId", mere));
        long id = m.get("id").asLong();
        // A photo is uploaded first, so the certificate is generated for an animal that has a
        // picture.
        mvc.perform(auth(multipart("/moutons/" + id + "/photo")
                .file(new MockMultipartFile("file", "p.png", "image/png", png())), e.token())).andExpect(status().isOk());

        // The expected download name joins the sheep's name and id, e.g.
        // "extrait-naissance-Ndiaga-<id>.pdf".
        byte[] pdf = mvc.perform(auth(get("/moutons/" + id + "/extrait-naissance"), e.token()))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Type", "application/pdf"))
                .andExpect(header().string("Content-Disposition",
                        "attachment; filename=\"extrait-naissance-Ndiaga-" + id + ".pdf\""))
                .andReturn().getResponse().getContentAsByteArray();
        // Every PDF starts with "%PDF", so an error body sent under the PDF content type fails
        // here.
        assertThat(new String(pdf, 0, 4)).isEqualTo("%PDF");
        PdfReader lecteur = new PdfReader(pdf);
        StringBuilder texte = new StringBuilder();
        // PdfReader numbers pages from 1, so the loop runs from 1 to getNumberOfPages inclusive.
        for (int page = 1; page <= lecteur.getNumberOfPages(); page++) {
            texte.append(new PdfTextExtractor(lecteur).getTextFromPage(page));
        }
        // The identification number is taken from the creation response instead of being
        // recomputed in the test.
        assertThat(texte.toString()).contains("Ndiaga", m.get("numeroIdentification").asText(),
                "Bélier Sultan", "Brebis Awa", e.email());

        // A freshly created breeder who doesn't own this sheep is refused.
        mvc.perform(auth(get("/moutons/" + id + "/extrait-naissance"), nouvelEleveur().token()))
                .andExpect(status().isForbidden());
    }
}
