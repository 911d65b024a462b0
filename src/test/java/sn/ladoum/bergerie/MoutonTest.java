/*
 * Covers the sheep registry over HTTP: creation with server-set fields, updates, photo upload and
 * serving, deletion rights, what each breeder can see, searches, the public sheet, descendants and
 * the QR code. Fields derived by the server (identification number, owner, entry date) are checked
 * against the values in the responses.
 */
package sn.ladoum.bergerie;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayInputStream;
import java.time.LocalDate;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mock.web.MockMultipartFile;

/** Jobs 8 à 11 et 20 : registre des moutons, recherches, fiche publique, QR code, fichiers servis. */
class MoutonTest extends ApiTestSupport {

    /**
     * Read from the test profile so the QR assertion follows whatever frontend address is
     * configured.
     */
    @Value("${app.frontend.base-url}")
    private String frontendBaseUrl;

    @Test
    void registreDesMoutons() throws Exception {
        Eleveur e = nouvelEleveur();
        // A breeder's eleveurId of 999999 is ignored; the owner becomes the caller, as checked
        // below.
        JsonNode m = creerMouton(e.token(), "Ndiaga", "MALE", LocalDate.of(2024, 2, 21),
                Map.of("eleveurId", 999999, "reproducteur", true));
        long id = m.get("id").asLong();
        // 21 February 2024 gives "21022024", then '#' and the id.
        assertThat(m.get("numeroIdentification").asText()).isEqualTo("21022024#" + id);
        assertThat(m.get("eleveurId").asLong()).isEqualTo(e.id());
        // The entry date is set to the current day by the server, not taken from the request.
        assertThat(m.get("dateEntreeSysteme").asText()).isEqualTo(LocalDate.now().toString());

        mvc.perform(auth(get("/moutons/" + id), e.token())).andExpect(jsonPath("$.nom").value("Ndiaga"));
        ((ObjectNode) m).put("couleur", "Blanc pie noir");
        // The whole response is sent back with one field changed; the identification number must
        // be the same after the update.
        mvc.perform(auth(put("/moutons/" + id), e.token()).contentType("application/json").content(m.toString()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.couleur").value("Blanc pie noir"))
                .andExpect(jsonPath("$.numeroIdentification").value("21022024#" + id));
        // The "photo" field is the URL path later used to fetch the stored file.
        String photo = body(mvc.perform(auth(multipart("/moutons/" + id + "/photo")
                .file(new MockMultipartFile("file", "p.png", "image/png", png())), e.token()))
                .andExpect(status().isOk())).get("photo").asText();
        // Job 20 : le fichier stocké est servi sans token
        byte[] servi = mvc.perform(get(photo)).andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
        // The served bytes must equal the uploaded PNG exactly.
        assertThat(servi).isEqualTo(png());
        // une photo envoyée dans le DTO n'est pas reprise : supprimer ce mouton laisse le fichier
        long copie = creerMouton(e.token(), "Copie", "MALE", LocalDate.of(2024, 1, 1), Map.of("photo", photo))
                .get("id").asLong();
        // The copy only points to the same path, so deleting it must leave the file in place, as
        // the next check shows.
        mvc.perform(auth(delete("/moutons/" + copie), adminToken())).andExpect(status().isNoContent());
        mvc.perform(get(photo)).andExpect(status().isOk());

        // A breeder can't delete even their own sheep; only the admin can.
        mvc.perform(auth(delete("/moutons/" + id), e.token())).andExpect(status().isForbidden());
        mvc.perform(auth(delete("/moutons/" + id), adminToken())).andExpect(status().isNoContent());
        mvc.perform(auth(get("/moutons/" + id), e.token())).andExpect(status().isNotFound());
        // Deleting the sheep that owns the photo removes the file too.
        mvc.perform(get(photo)).andExpect(status().isNotFound());
    }

    @Test
    void unEleveurNeVoitEtNeModifieQueSesMoutons() throws Exception {
        Eleveur e = nouvelEleveur();
        Eleveur autre = nouvelEleveur();
        JsonNode m = creerMouton(e.token(), "Mien", "FEMELLE", LocalDate.of(2022, 5, 1), Map.of());
        long id = m.get("id").asLong();
        creerMouton(autre.token(), "Sien", "FEMELLE", LocalDate.of(2022, 5, 1), Map.of());

        // A breeder's list contains only sheep whose eleveurId is that breeder's.
        mvc.perform(auth(get("/moutons"), e.token()))
                .andExpect(jsonPath("$[*].eleveurId", everyItem(is(e.id().intValue()))));
        mvc.perform(auth(get("/moutons/" + id), autre.token())).andExpect(status().isForbidden());
        mvc.perform(auth(put("/moutons/" + id), autre.token()).contentType("application/json").content(m.toString()))
                .andExpect(status().isForbidden());
        // The admin sees every breeder's sheep.
        mvc.perform(auth(get("/moutons"), adminToken())).andExpect(jsonPath("$[*].nom", hasItem("Sien")));

        // l'admin doit désigner l'éleveur ; un parent doit avoir le bon sexe
        Map<String, Object> dto = Map.of("nom", "Orphelin", "sexe", "MALE", "dateNaissance", "2023-01-01",
                "statut", "VIVANT");
        // Without eleveurId, creation by the admin is rejected, since the admin owns no sheep.
        mvc.perform(jsonBody(auth(post("/moutons"), adminToken()), dto)).andExpect(status().isBadRequest());
        assertThat(creerMouton(adminToken(), "Attribue", "MALE", LocalDate.of(2023, 1, 1),
                Map.of("eleveurId", autre.id())).get("eleveurId").asLong()).isEqualTo(autre.id());
        // pereId points to a female, so creation is rejected.
        mvc.perform(jsonBody(auth(post("/moutons"), e.token()), Map.of("nom", "X", "sexe", "MALE",
                "dateNaissance", "2023-01-01", "statut", "VIVANT", "pereId", id))).andExpect(status().isBadRequest());
        // A body lacking the name and other required fields is rejected.
        mvc.perform(jsonBody(auth(post("/moutons"), e.token()), Map.of("sexe", "MALE")))
                .andExpect(status().isBadRequest());
    }

    @Test
    void recherches() throws Exception {
        Eleveur e = nouvelEleveur();
        String nom = "Recherche" + seq();
        // Four sheep share the unique prefix; only the ram is flagged as a breeder and only the
        // last is sold.
        creerMouton(e.token(), nom + " Bélier", "MALE", LocalDate.of(2020, 1, 1), Map.of("reproducteur", true));
        creerMouton(e.token(), nom + " Agneau", "MALE", LocalDate.of(2024, 1, 1), Map.of());
        creerMouton(e.token(), nom + " Brebis", "FEMELLE", LocalDate.of(2021, 1, 1), Map.of());
        creerMouton(e.token(), nom + " Vendue", "FEMELLE", LocalDate.of(2021, 1, 1), Map.of("statut", "VENDU"));

        // The search ignores case: the lowercased prefix finds all four, sold one included.
        mvc.perform(auth(get("/moutons/search").param("nom", nom.toLowerCase()), e.token()))
                .andExpect(jsonPath("$.length()").value(4));
        mvc.perform(auth(get("/moutons/sexe/FEMELLE"), e.token()))
                .andExpect(jsonPath("$[*].nom", hasItem(nom + " Brebis")))
                .andExpect(jsonPath("$[*].sexe", everyItem(is("FEMELLE"))));
        // A single expected value against $[*] passes only when the list has exactly that one
        // name.
        mvc.perform(auth(get("/moutons/statut/VENDU"), e.token()))
                .andExpect(jsonPath("$[*].nom").value(nom + " Vendue"));
        // The flagged ram is listed while the unflagged lamb is not.
        mvc.perform(auth(get("/moutons/reproducteurs/males"), e.token()))
                .andExpect(jsonPath("$[*].nom", hasItem(nom + " Bélier")))
                .andExpect(jsonPath("$[*].nom", not(hasItem(nom + " Agneau"))));
        // The unflagged ewe is listed as a breeding female, while the sold ewe is not.
        mvc.perform(auth(get("/moutons/reproductrices/femelles"), e.token()))
                .andExpect(jsonPath("$[*].nom", hasItem(nom + " Brebis")))
                .andExpect(jsonPath("$[*].nom", not(hasItem(nom + " Vendue"))));
    }

    @Test
    void fichePubliqueEtDescendance() throws Exception {
        Eleveur e = nouvelEleveur();
        long mere = creerMouton(e.token(), "Mère", "FEMELLE", LocalDate.of(2020, 1, 1), Map.of()).get("id").asLong();
        long pere = creerMouton(e.token(), "Père", "MALE", LocalDate.of(2020, 1, 1), Map.of()).get("id").asLong();
        creerMouton(e.token(), "Petit", "MALE", LocalDate.of(2024, 1, 1), Map.of("mereId", mere, "pereId", pere));

        // The public sheet needs no token.
        mvc.perform(get("/moutons/" + mere + "/public-info")).andExpect(jsonPath("$.nom").value("Mère"));
        // Each parent's descendants are exactly the one lamb, since a single value is matched
        // against the list.
        mvc.perform(auth(get("/moutons/" + mere + "/descendance"), e.token()))
                .andExpect(jsonPath("$[*].nom").value("Petit"));
        mvc.perform(auth(get("/moutons/" + pere + "/descendance"), e.token()))
                .andExpect(jsonPath("$[*].nom").value("Petit"));
        // An unknown id gives 404 on the public sheet.
        mvc.perform(get("/moutons/999999/public-info")).andExpect(status().isNotFound());
    }

    @Test
    void qrCodeVersLaPagePublique() throws Exception {
        Eleveur e = nouvelEleveur();
        long id = creerMouton(e.token(), "Qr", "MALE", LocalDate.of(2022, 1, 1), Map.of()).get("id").asLong();
        // Called without a token; the size parameter sets the image width, checked below.
        byte[] png = mvc.perform(get("/moutons/" + id + "/qrcode").param("size", "200"))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsByteArray();
        var image = ImageIO.read(new ByteArrayInputStream(png));
        assertThat(image.getWidth()).isEqualTo(200);
        // The image is decoded to confirm it encodes the frontend base URL followed by
        // "/moutons/{id}/public".
        String contenu = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new BufferedImageLuminanceSource(image)))).getText();
        assertThat(contenu).isEqualTo(frontendBaseUrl + "/moutons/" + id + "/public");
    }
}
