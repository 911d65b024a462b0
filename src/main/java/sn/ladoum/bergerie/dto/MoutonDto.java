/*
 * Carries one sheep's data as a flat object, with mother, father and breeder referenced by id plus
 * a display name instead of nested objects. The Bean Validation constraints apply only when a
 * validator checks an instance.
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
import sn.ladoum.bergerie.entity.enums.StatutMouton;

/**
 * Lombok generates accessors, equals, hashCode, toString, both constructors and a builder.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class MoutonDto {
    private Long id;
    private String numeroIdentification;
    @NotBlank(message = "Le nom est obligatoire")
    private String nom;
    @NotNull(message = "Le sexe est obligatoire")
    private Sexe sexe;
    @NotNull(message = "La date de naissance est obligatoire")
    private LocalDate dateNaissance;
    private LocalDate dateEntreeSysteme;
    private String race;
    private String couleur;
    private String caracteristiques;
    private String photo;
    @NotNull(message = "Le statut est obligatoire")
    private StatutMouton statut;
    private Boolean reproducteur;
    /**
     * Each parent is a nullable id and name pair, so the object graph stays flat.
     */
    private Long pereId;
    private String pereNom;
    private Long mereId;
    private String mereNom;
    private Long eleveurId;
    private String eleveurNom;
}
