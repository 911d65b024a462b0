/*
 * Covers the account lifecycle over HTTP: registration and its validation, login outcomes, admin
 * management of accounts, self-service profile edits, public listings, and requests with no valid
 * token. Each test creates its own accounts from seq-derived values, so no test relies on
 * another's data. They do rely on the seeded admin with phone "770000000".
 */
package sn.ladoum.bergerie;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

/** Jobs 1 à 7 : inscription, connexion, premier admin, comptes, profil, éleveurs, admins publics. */
class CompteTest extends ApiTestSupport {

    @Test
    void inscriptionPuisValidationParLAdminPermetLaConnexion() throws Exception {
        Eleveur e = nouvelEleveur();
        assertThat(e.token()).isNotBlank();
        mvc.perform(auth(get("/utilisateurs/me"), e.token()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.email").value(e.email()))
                .andExpect(jsonPath("$.role").value("ELEVEUR"))
                .andExpect(jsonPath("$.logo").value(startsWith("/uploads/logos/")));
    }

    @Test
    void connexionRefuseeMauvaisMotDePasseOuCompteNonActive() throws Exception {
        int n = seq();
        // Registration answers 200 but with no token, because the account still waits for
        // validation.
        inscrire(Map.of("nom", "Attente", "email", "attente" + n + "@ladoum.sn", "motDePasse", "secret1",
                "nomBergerie", "Attente " + n, "telephone", "76" + n), true)
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.token").doesNotExist());
        // Correct credentials on a pending account give 403. A wrong password or an unknown phone
        // gives 401. So "not yet validated" stays distinct from "bad credentials".
        mvc.perform(jsonBody(post("/auth/login"), Map.of("telephone", "76" + n, "motDePasse", "secret1")))
                .andExpect(status().isForbidden());
        mvc.perform(jsonBody(post("/auth/login"), Map.of("telephone", "770000000", "motDePasse", "mauvais")))
                .andExpect(status().isUnauthorized());
        mvc.perform(jsonBody(post("/auth/login"), Map.of("telephone", "000", "motDePasse", "admin123")))
                .andExpect(status().isUnauthorized());
    }

    @Test
    void inscriptionRefusee() throws Exception {
        int n = seq();
        Map<String, String> data = new HashMap<>(Map.of("nom", "Refus", "email", "refus" + n + "@ladoum.sn",
                "motDePasse", "secret1", "nomBergerie", "Refus " + n, "telephone", "75" + n));
        // Same data without a logo is rejected, so the logo is required at registration.
        inscrire(data, false).andExpect(status().isBadRequest());
        // A phone made of a single space is rejected with its own message, so blank counts as
        // missing.
        data.put("telephone", " ");
        inscrire(data, true).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("Le téléphone est obligatoire."));
        data.put("telephone", "75" + n);
        data.put("nomBergerie", " ");
        inscrire(data, true).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("Le nom de la bergerie est obligatoire."));
        data.put("nomBergerie", "Refus " + n);
        data.put("email", "pas-un-email");
        inscrire(data, true).andExpect(status().isBadRequest());
        data.put("email", "refus" + n + "@ladoum.sn");
        // Once every field is back to its valid value the same data registers, so each earlier
        // rejection came from the one field that was changed.
        inscrire(data, true).andExpect(status().isOk());
        // bergerie déjà prise (casse ignorée), téléphone déjà pris, email déjà pris
        data.put("email", "autre" + n + "@ladoum.sn");
        data.put("telephone", "74" + n);
        data.put("nomBergerie", "REFUS " + n);
        // Only the sheepfold name clashes here, and only by case: "REFUS n" against the registered
        // "Refus n".
        inscrire(data, true).andExpect(status().isBadRequest());
        data.put("nomBergerie", "Autre " + n);
        data.put("telephone", "75" + n);
        // Now only the phone clashes with the registered account.
        inscrire(data, true).andExpect(status().isBadRequest());
        data.put("telephone", "74" + n);
        data.put("email", "refus" + n + "@ladoum.sn");
        // Now only the email clashes with the registered account.
        inscrire(data, true).andExpect(status().isBadRequest());
        // A "data" part that isn't valid JSON gets a 400 rather than a server error.
        mvc.perform(multipart("/auth/register")
                        .file(new MockMultipartFile("data", "", "application/json", "{pas du json".getBytes()))
                        .file(new MockMultipartFile("logo", "logo.png", "image/png", png())))
                .andExpect(status().isBadRequest());
    }

    @Test
    void adminGereLesComptes() throws Exception {
        String admin = adminToken();
        Long adminId = body(mvc.perform(auth(get("/utilisateurs/me"), admin))).get("id").asLong();
        int n = seq();
        Map<String, Object> dto = new HashMap<>(Map.of("nom", "Cree", "email", "cree" + n + "@ladoum.sn",
                "motDePasse", "secret1", "role", "ELEVEUR", "telephone", "73" + n, "nomBergerie", "Cree " + n));
        // Admin creation answers 201, and the password never appears in the response.
        Long id = body(mvc.perform(jsonBody(auth(post("/utilisateurs"), admin), dto))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.motDePasse").doesNotExist())).get("id").asLong();
        mvc.perform(auth(get("/utilisateurs"), admin)).andExpect(jsonPath("$[*].id", hasItem(id.intValue())));
        // A reused phone gives 409 on this admin route, whereas duplicates at registration give
        // 400.
        mvc.perform(jsonBody(auth(post("/utilisateurs"), admin), Map.of("nom", "Doublon", "email", "doublon" + n
                + "@ladoum.sn", "motDePasse", "secret1", "role", "ELEVEUR", "telephone", "73" + n)))
                .andExpect(status().isConflict());
        dto.put("nom", "Modifie");
        mvc.perform(jsonBody(auth(put("/utilisateurs/" + id), admin), dto))
                .andExpect(jsonPath("$.nom").value("Modifie"));
        // The admin can replace another account's logo through the id-based route.
        mvc.perform(auth(multipart("/utilisateurs/" + id + "/logo")
                        .file(new MockMultipartFile("file", "l.png", "image/png", png())), admin))
                .andExpect(jsonPath("$.logo").value(startsWith("/uploads/logos/")));
        // An account created by the admin can log in at once, with no unblock step.
        String token = login("73" + n, "secret1");
        mvc.perform(auth(get("/utilisateurs"), token)).andExpect(status().isForbidden());

        // The token issued before blocking gets 401 while the account is blocked and works again
        // once it is unblocked. JwtAuthenticationFilter checks isEnabled on each request, so the
        // account state is not fixed inside the token.
        mvc.perform(auth(post("/utilisateurs/" + id + "/bloquer"), admin)).andExpect(jsonPath("$.actif").value(false));
        mvc.perform(auth(get("/utilisateurs/me"), token)).andExpect(status().isUnauthorized());
        mvc.perform(auth(post("/utilisateurs/" + id + "/debloquer"), admin)).andExpect(jsonPath("$.actif").value(true));
        mvc.perform(auth(get("/utilisateurs/me"), token)).andExpect(status().isOk());

        // The admin can neither block nor delete their own account; both answer 400.
        mvc.perform(auth(post("/utilisateurs/" + adminId + "/bloquer"), admin)).andExpect(status().isBadRequest());
        mvc.perform(auth(delete("/utilisateurs/" + adminId), admin)).andExpect(status().isBadRequest());
        mvc.perform(auth(delete("/utilisateurs/" + id), admin)).andExpect(status().isNoContent());
        // After deletion the account can no longer be fetched.
        mvc.perform(auth(get("/utilisateurs/" + id), admin)).andExpect(status().isNotFound());
    }

    @Test
    void monProfil() throws Exception {
        Eleveur e = nouvelEleveur();
        // The second breeder exists only so its phone can be reused by the first.
        Eleveur autre = nouvelEleveur();
        Map<String, Object> profil = new HashMap<>(Map.of("nom", "Nouveau nom", "telephone", autre.telephone(),
                "nomBergerie", "Ma bergerie " + seq(), "adresse", "Thiès"));
        // Rejected because the phone belongs to another breeder.
        mvc.perform(jsonBody(auth(put("/utilisateurs/me"), e.token()), profil)).andExpect(status().isBadRequest());
        profil.put("telephone", e.telephone());
        // A five-character password is rejected here, while the eight-character "nouveau1" below
        // is accepted.
        profil.put("motDePasse", "court");
        mvc.perform(jsonBody(auth(put("/utilisateurs/me"), e.token()), profil)).andExpect(status().isBadRequest());
        profil.put("motDePasse", "nouveau1");
        mvc.perform(jsonBody(auth(put("/utilisateurs/me"), e.token()), profil))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.nom").value("Nouveau nom"))
                .andExpect(jsonPath("$.adresse").value("Thiès"));
        // Logging in with the new password shows the profile update changed it.
        String token = login(e.telephone(), "nouveau1");
        String ancienLogo = body(mvc.perform(auth(get("/utilisateurs/me"), token))).get("logo").asText();
        mvc.perform(auth(multipart("/utilisateurs/me/logo")
                        .file(new MockMultipartFile("file", "l.png", "image/png", png())), token))
                .andExpect(status().isOk());
        mvc.perform(auth(get("/utilisateurs/me"), token))
                .andExpect(jsonPath("$.logo").value(not(ancienLogo)));
        // The replaced logo's old URL now gives 404, so the old file is removed when a new one is
        // uploaded.
        mvc.perform(get(ancienLogo)).andExpect(status().isNotFound());
    }

    @Test
    void listeDesEleveursEtAdminsPublics() throws Exception {
        Eleveur e = nouvelEleveur();
        mvc.perform(auth(get("/utilisateurs/eleveurs"), e.token()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[*].email", hasItem(e.email())))
                .andExpect(jsonPath("$[*].role", everyItem(is("ELEVEUR"))));
        // Public route called without a token; the seeded admin's phone must appear.
        mvc.perform(get("/public/admins"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[*].telephone", hasItem("770000000")));
    }

    @Test
    void routeProtegeeSansTokenRepond401() throws Exception {
        // No header and a malformed token both get 401, since an unusable token leaves the request
        // anonymous.
        mvc.perform(get("/moutons")).andExpect(status().isUnauthorized());
        mvc.perform(get("/moutons").header("Authorization", "Bearer faux.jeton.jwt")).andExpect(status().isUnauthorized());
    }
}
