/*
 * Exposes the login and registration endpoints under /auth and hands each request to AuthService.
 * Login takes a JSON body that the framework validates before the service runs. Registration takes
 * a multipart form whose "data" part arrives as raw text. This method parses that text into a
 * RegisterRequest and runs bean validation itself, turning any failure into an
 * IllegalArgumentException before the logo file reaches the service.
 */
package sn.ladoum.bergerie.auth;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Valid;
import jakarta.validation.Validator;

import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import sn.ladoum.bergerie.auth.dto.AuthResponse;
import sn.ladoum.bergerie.auth.dto.LoginRequest;
import sn.ladoum.bergerie.auth.dto.RegisterRequest;

@RestController
@RequestMapping("/auth")
@RequiredArgsConstructor
public class AuthController {

    private final AuthService          authService;
    private final ObjectMapper         objectMapper;
    private final Validator            validator;

    @PostMapping("/login")
    public AuthResponse login(@Valid @RequestBody LoginRequest request) {
        return authService.login(request);
    }

    /**
     * Inscription en multipart : part "data" = JSON de RegisterRequest,
     * part "logo" = fichier image (OBLIGATOIRE). Le champ "data" est lu en String
     * puis désérialisé manuellement + validé ; les erreurs de désérialisation
     * ou de validation sont remontées en IllegalArgumentException.
     */
    @PostMapping(value = "/register", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public AuthResponse register(
            @RequestPart("data") String dataJson,
            @RequestParam("logo") MultipartFile logo) {
        RegisterRequest request;
        try {
            // A malformed or mistyped JSON part is rethrown as an IllegalArgumentException that
            // carries Jackson's original message without location details.
            request = objectMapper.readValue(dataJson, RegisterRequest.class);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Données d'inscription invalides : " + e.getOriginalMessage());
        }
        // Validation runs only after a successful parse; the part is bound as a String, so the
        // constraints declared on RegisterRequest are checked here by hand.
        Set<ConstraintViolation<RegisterRequest>> violations = validator.validate(request);
        if (!violations.isEmpty()) {
            // All violations are reported at once, each as "property : message" and joined by " ;
            // ", for example "email : ... ; telephone : ...".
            String msg = violations.stream()
                    .map(v -> v.getPropertyPath() + " : " + v.getMessage())
                    .collect(Collectors.joining(" ; "));
            throw new IllegalArgumentException(msg);
        }
        return authService.register(request, logo);
    }
}
