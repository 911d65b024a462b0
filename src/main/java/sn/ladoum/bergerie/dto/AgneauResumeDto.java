/*
 * Compact read-only summary of four fields with no validation; Lombok generates accessors,
 * constructors and a builder.
 */
package sn.ladoum.bergerie.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import sn.ladoum.bergerie.entity.enums.Sexe;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AgneauResumeDto {
    /**
     * Boxed Long, so it may stay null.
     */
    private Long id;
    private String nom;
    private Sexe sexe;
    private String numeroIdentification;
}
