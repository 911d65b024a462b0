/*
 * Unchecked exception whose message becomes the body of a 404 through GlobalExceptionHandler; the
 * factory builds text like "Mouton non trouvé avec l'id : 5".
 */
package sn.ladoum.bergerie.exception;

/** Ressource introuvable (renvoyée en 404). */
public class ResourceNotFoundException extends RuntimeException {

    public ResourceNotFoundException(String message) {
        super(message);
    }

    public static ResourceNotFoundException of(String ressource, Object id) {
        return new ResourceNotFoundException(ressource + " non trouvé avec l'id : " + id);
    }
}
