/*
 * Pairs a birth record with a list of full sheep records, beside the lighter lamb summaries that
 * NaissanceDto holds.
 */
package sn.ladoum.bergerie.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class NaissanceResultatDto {
    private NaissanceDto naissance;
    private List<MoutonDto> agneaux;
}
