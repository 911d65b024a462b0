/*
 * Integration-test base that runs each subclass against the full Spring context through MockMvc
 * and gets bearer tokens from the real login endpoint rather than forging them. The usual path is
 * nouvelEleveur: it registers a breeder with a logo, finds the new id through the admin listing,
 * unblocks the account and logs in. The returned Eleveur then carries the token that auth attaches
 * to later requests. The static counter SEQ is shared by every subclass, so the emails, phones and
 * sheepfold names built from it stay distinct across tests.
 */
package sn.ladoum.bergerie;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.StreamSupport;

import javax.imageio.ImageIO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Socle des tests : contexte réel + H2 en mémoire, connexion par le vrai POST /auth/login. */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
public abstract class ApiTestSupport {

    /**
     * Static so the sequence keeps running across all test classes in the JVM; each value built
     * from it gives a registration that won't clash on email, phone or sheepfold name.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected ObjectMapper json;

    /**
     * Holds the id for admin calls on this account, the phone and email used to log in or match
     * listings, and the token for authenticated requests.
     */
    protected record Eleveur(Long id, String email, String telephone, String token) { }

    protected static int seq() {
        return SEQ.incrementAndGet();
    }

    /**
     * Fails the test unless the login answers 200, then reads the "token" field from the JSON
     * body.
     */
    protected String login(String telephone, String motDePasse) throws Exception {
        return body(mvc.perform(post("/auth/login").contentType(MediaType.APPLICATION_JSON)
                .content(json.writeValueAsString(Map.of("telephone", telephone, "motDePasse", motDePasse))))
                .andExpect(status().isOk())).get("token").asText();
    }

    /**
     * Relies on an administrator with this phone and password being present in the test profile's
     * data.
     */
    protected String adminToken() throws Exception {
        return login("770000000", "admin123");
    }

    /**
     * Sends the JSON map as a multipart part named "data", plus an 8x8 PNG part "logo" when asked.
     * It returns the raw ResultActions so callers can expect either success or a rejection.
     */
    protected ResultActions inscrire(Map<String, String> data, boolean avecLogo) throws Exception {
        var req = multipart("/auth/register").file(new MockMultipartFile("data", "", "application/json",
                json.writeValueAsBytes(data)));
        if (avecLogo) req.file(new MockMultipartFile("logo", "logo.png", "image/png", png()));
        return mvc.perform(req);
    }

    /** Inscrit un éleveur, le fait débloquer par l'admin, puis le connecte. */
    protected Eleveur nouvelEleveur() throws Exception {
        int n = seq();
        String email = "eleveur" + n + "@ladoum.sn";
        // For n = 7, 1000000 + 7 gives "1000007", so the phone is "781000007"; it has nine digits
        // as long as n stays below 9000000.
        String telephone = "78" + (1000000 + n);
        inscrire(Map.of("nom", "Eleveur " + n, "email", email, "motDePasse", "secret1",
                "nomBergerie", "Bergerie " + n, "telephone", telephone), true).andExpect(status().isOk());
        String admin = adminToken();
        // The registration response (AuthResponse) has no id, so the id is looked up by email in
        // the admin's breeder list.
        JsonNode eleveurs = body(mvc.perform(auth(get("/utilisateurs/eleveurs"), admin)));
        Long id = StreamSupport.stream(eleveurs.spliterator(), false)
                .filter(u -> email.equals(u.get("email").asText())).findFirst().orElseThrow().get("id").asLong();
        // A freshly registered account gets 403 at login until an admin unblocks it, so the login
        // on the next line needs this step.
        mvc.perform(auth(post("/utilisateurs/" + id + "/debloquer"), admin)).andExpect(status().isOk());
        return new Eleveur(id, email, telephone, login(telephone, "secret1"));
    }

    /**
     * Uses the "Bearer " prefix that JwtAuthenticationFilter strips before reading the token.
     */
    protected static MockHttpServletRequestBuilder auth(MockHttpServletRequestBuilder req, String token) {
        return req.header("Authorization", "Bearer " + token);
    }

    protected MockHttpServletRequestBuilder jsonBody(MockHttpServletRequestBuilder req, Object body) throws Exception {
        return req.contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(body));
    }

    /**
     * Parses the body whatever the status; callers chain andExpect first when the status matters.
     */
    protected JsonNode body(ResultActions result) throws Exception {
        return json.readTree(result.andReturn().getResponse().getContentAsByteArray());
    }

    /** Crée un mouton VIVANT ; "extra" complète ou remplace les champs (pereId, mereId, eleveurId...). */
    protected JsonNode creerMouton(String token, String nom, String sexe, LocalDate naissance,
                                   Map<String, Object> extra) throws Exception {
        // Copied into a HashMap because Map.of is immutable and putAll needs a mutable map; keys
        // in extra replace the defaults, e.g. "statut" set to "VENDU".
        Map<String, Object> dto = new HashMap<>(Map.of("nom", nom, "sexe", sexe,
                "dateNaissance", naissance.toString(), "statut", "VIVANT"));
        dto.putAll(extra);
        return body(mvc.perform(jsonBody(auth(post("/moutons"), token), dto)).andExpect(status().isCreated()));
    }

    /**
     * MoutonTest compares a served file with a fresh call to this method, so each call must
     * produce the same bytes.
     */
    protected static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
