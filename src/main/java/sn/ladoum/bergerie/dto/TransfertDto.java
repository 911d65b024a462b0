/*
 * Holds one transfer record: sheep, source and destination ids with display names, request and
 * response times, status, note and refusal reason.
 */
package sn.ladoum.bergerie.dto;

import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import sn.ladoum.bergerie.entity.enums.StatutTransfert;

@Data @Builder @NoArgsConstructor @AllArgsConstructor
public class TransfertDto {
    private Long id;

    /**
     * Only this field and destinationId are required, and only when a validator checks the object.
     */
    @NotNull(message = "Le mouton est obligatoire")
    private Long moutonId;
    private String moutonNom;
    private String moutonPhoto;

    private Long sourceId;
    private String sourceNom;
    private String sourceBergerie;

    @NotNull(message = "La bergerie de destination est obligatoire")
    private Long destinationId;
    private String destinationNom;
    private String destinationBergerie;

    private LocalDateTime dateDemande;
    private LocalDateTime dateReponse;

    private StatutTransfert statut;
    private String note;
    private String motifRefus;
}
