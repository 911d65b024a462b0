/*
 * Holds reproductive-state values keyed by moutonId as a Lombok data object with generated
 * accessors, builder and constructors; it computes none of them itself.
 */
package sn.ladoum.bergerie.dto;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EtatReproducteurDto {
    private Long moutonId;

    private boolean enGestation;
    private SaillieDto gestationActive;
    /**
     * Day counts are boxed Integers and may stay null, while both booleans default to false when
     * unset.
     */
    private Integer joursAvantMiseBas;
    private Integer joursGestation;

    private LocalDate derniereMiseBas;
    private Integer joursDepuisDerniereMiseBas;

    private boolean peutEtreSaillie;
    private String raisonBlocage;
}
