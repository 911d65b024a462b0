/*
 * Carries one birth record for validation: a required date and mother, optional father and breeder
 * ids, and a non-empty list of lambs.
 */
package sn.ladoum.bergerie.dto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.time.LocalDate;
import java.util.List;

import lombok.Data;

@Data
public class NaissanceCompleteDto {
    @NotNull(message = "La date est obligatoire")
    private LocalDate date;
    /**
     * Unlike the mother, no constraint applies, so null is accepted.
     */
    private Long pereId;

    @NotNull(message = "La mère est obligatoire")
    private Long mereId;

    private Long eleveurId;

    /**
     * NotEmpty rejects a null or empty list, and Valid also validates each lamb's own constraints.
     */
    @NotEmpty(message = "Au moins un agneau est requis")
    @Valid
    private List<AgneauDto> agneaux;
}
