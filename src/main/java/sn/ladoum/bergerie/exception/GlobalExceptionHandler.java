/*
 * Turns exceptions thrown from any controller into an HTTP status plus a JSON body of the form
 * status and message, built by one shared helper. Missing resources give 404,
 * IllegalArgumentException and bean-validation failures give 400, and IllegalStateException and
 * database constraint violations give 409. Access denied or a disabled account give 403, and bad
 * credentials give 401.
 */
package sn.ladoum.bergerie.exception;

import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/** Traduit les exceptions métier en statut HTTP + message lisible. */
@RestControllerAdvice
public class GlobalExceptionHandler {

    @ExceptionHandler(ResourceNotFoundException.class)
    public ResponseEntity<Map<String, Object>> notFound(ResourceNotFoundException e) {
        return reponse(HttpStatus.NOT_FOUND, e.getMessage());
    }

    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<Map<String, Object>> badRequest(IllegalArgumentException e) {
        return reponse(HttpStatus.BAD_REQUEST, e.getMessage());
    }

    @ExceptionHandler(MethodArgumentNotValidException.class)
    public ResponseEntity<Map<String, Object>> invalide(MethodArgumentNotValidException e) {
        // Joins every field error as "field : message" separated by " ; ", e.g. two bad fields
        // give "email : Email invalide ; nom : Le nom est obligatoire"; object-level errors are
        // not part of this text.
        String message = e.getBindingResult().getFieldErrors().stream()
                .map(f -> f.getField() + " : " + f.getDefaultMessage())
                .collect(Collectors.joining(" ; "));
        return reponse(HttpStatus.BAD_REQUEST, message);
    }

    @ExceptionHandler(IllegalStateException.class)
    public ResponseEntity<Map<String, Object>> conflit(IllegalStateException e) {
        // IllegalStateException is read as a conflict; QrCodeService also wraps its generation
        // failures in it, so those reach the client as 409.
        return reponse(HttpStatus.CONFLICT, e.getMessage());
    }

    /** Contrainte de la base (doublon, données encore liées) : pas de 500. */
    @ExceptionHandler(DataIntegrityViolationException.class)
    public ResponseEntity<Map<String, Object>> integrite(DataIntegrityViolationException e) {
        // A fixed message is sent instead of the exception text, so database details do not reach
        // the client.
        return reponse(HttpStatus.CONFLICT, "Opération refusée : doublon ou données encore liées à cet élément.");
    }

    @ExceptionHandler({AccessDeniedException.class, DisabledException.class})
    public ResponseEntity<Map<String, Object>> interdit(RuntimeException e) {
        return reponse(HttpStatus.FORBIDDEN, e.getMessage());
    }

    @ExceptionHandler(BadCredentialsException.class)
    public ResponseEntity<Map<String, Object>> nonAutorise(BadCredentialsException e) {
        return reponse(HttpStatus.UNAUTHORIZED, e.getMessage());
    }

    private ResponseEntity<Map<String, Object>> reponse(HttpStatus status, String message) {
        // Map.of rejects null values, so a null message falls back to the status reason phrase,
        // e.g. "Not Found" for 404.
        return ResponseEntity.status(status).body(Map.of(
                "status", status.value(),
                "message", message != null ? message : status.getReasonPhrase()));
    }
}
