/*
 * Carries the sign-up fields for a breeder; Bean Validation rejects a blank name or email, a
 * malformed email and a password under six characters, while the sheepfold name, address and phone
 * number carry no annotation here.
 */
package sn.ladoum.bergerie.auth.dto;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.ToString;

/** Inscription d'un éleveur (part "data" du multipart). Téléphone et bergerie sont vérifiés par AuthService. */
@Data
public class RegisterRequest {

    @NotBlank(message = "Le nom est obligatoire")
    private String nom;

    @NotBlank(message = "L'email est obligatoire")
    @Email(message = "Email invalide")
    private String email;

    /**
     * Excluded from the Lombok toString so the password value stays out of any logged request.
     */
    @NotBlank(message = "Le mot de passe est obligatoire")
    @Size(min = 6, message = "Le mot de passe doit contenir au moins 6 caractères")
    @ToString.Exclude
    private String motDePasse;

    private String nomBergerie;
    private String adresse;
    private String telephone;
}
