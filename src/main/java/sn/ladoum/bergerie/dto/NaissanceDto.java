/*
 * Carries a birth record: date, mother and litter size are required, with at least one lamb, while
 * the father, both display names and the lamb summaries carry no constraint and may be null.
 */
package sn.ladoum.bergerie.dto;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.time.LocalDate;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class NaissanceDto {

    private Long id;

    @NotNull(message = "La date est obligatoire")
    private LocalDate date;

    private Long pereId;
    private String pereNom;

    @NotNull(message = "La mère est obligatoire")
    private Long mereId;
    private String mereNom;

    @NotNull(message = "Le nombre de petits est obligatoire")
    @Min(value = 1, message = "Le nombre de petits doit être au moins 1")
    private Integer nombrePetits;

    private List<AgneauResumeDto> agneaux;
}
