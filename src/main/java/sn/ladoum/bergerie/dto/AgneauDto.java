/*
 * Input carrier whose name and sexe fields are checked by Bean Validation when a caller triggers
 * validation; Lombok supplies accessors, constructors and a builder.
 */
package sn.ladoum.bergerie.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import sn.ladoum.bergerie.entity.enums.Sexe;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AgneauDto {

    /**
     * Null, empty or whitespace-only names fail validation with this message.
     */
    @NotBlank(message = "Le nom de l'agneau est obligatoire")
    private String nom;

    @NotNull(message = "Le sexe est obligatoire")
    private Sexe sexe;

    /**
     * Fields below carry no constraints, so null passes validation.
     */
    private LocalDate dateNaissance;
    private String couleur;
    private String caracteristiques;
}
