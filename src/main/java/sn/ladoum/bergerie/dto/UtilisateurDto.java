/*
 * Carries a user account between the API and the service layer; validation requires a name, a
 * well-formed email and a role, and the password is read from incoming JSON but left out of
 * serialized output and of toString.
 */
package sn.ladoum.bergerie.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import sn.ladoum.bergerie.entity.enums.Role;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class UtilisateurDto {
    private Long id;

    @NotBlank(message = "Le nom est obligatoire")
    private String nom;

    @NotBlank(message = "L'email est obligatoire")
    @Email(message = "Email invalide")
    private String email;

    /** Écriture seule : jamais renvoyé au client. */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    @ToString.Exclude
    private String motDePasse;

    @NotNull(message = "Le rôle est obligatoire")
    private Role role;

    /**
     * Boxed Boolean, so it stays null when the client omits it, which is distinct from false.
     */
    private Boolean actif;
    private String nomBergerie;
    private String logo;
    private String adresse;
    private String telephone;
}
