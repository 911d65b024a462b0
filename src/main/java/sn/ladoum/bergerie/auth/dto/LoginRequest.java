package sn.ladoum.bergerie.auth.dto;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;
import lombok.ToString;

/** Connexion par numéro de téléphone + mot de passe. */
@Data
public class LoginRequest {

    @NotBlank(message = "Le téléphone est obligatoire")
    private String telephone;

    @NotBlank(message = "Le mot de passe est obligatoire")
    @ToString.Exclude
    private String motDePasse;
}
