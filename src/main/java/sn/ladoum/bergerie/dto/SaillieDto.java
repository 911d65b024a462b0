/*
 * Carries one mating record with the sire and dam ids, their display names and breeders, expected
 * and actual birth dates, status, confirmation and day counts; Lombok generates the accessors,
 * builder and both constructors.
 */
package sn.ladoum.bergerie.dto;

import jakarta.validation.constraints.NotNull;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import sn.ladoum.bergerie.entity.enums.StatutSaillie;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SaillieDto {

    private Long id;

    @NotNull(message = "La date est obligatoire")
    private LocalDate date;

    @NotNull(message = "Le père est obligatoire")
    private Long pereId;

    private String pereNom;
    private Long pereEleveurId;
    private String pereEleveurNom;

    @NotNull(message = "La mère est obligatoire")
    private Long mereId;

    private String mereNom;
    private LocalDate dateMiseBasPrevue;
    private LocalDate dateMiseBasReelle;
    private StatutSaillie statut;
    private Long naissanceId;
    private Long eleveurId;
    private String eleveurNom;
    private String note;
    /**
     * A Boolean wrapper, so it can be null as well as true or false.
     */
    private Boolean confirmee;
    private LocalDate dateConfirmation;

    /** Jours restants avant mise bas */
    private Integer joursAvantMiseBas;
    /** Jours depuis la saillie */
    private Integer joursGestation;
}
