/*
 * Holds profile edits: name and phone must be non-blank, while farm name, address and password
 * carry no constraint and may be null.
 */
package sn.ladoum.bergerie.dto;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class ProfilUpdateDto {

    @NotBlank(message = "Le nom est obligatoire")
    private String nom;

    @NotBlank(message = "Le téléphone est obligatoire")
    private String telephone;

    private String nomBergerie;
    private String adresse;

    private String motDePasse;
}
