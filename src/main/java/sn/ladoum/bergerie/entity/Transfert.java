/*
 * JPA entity for a request to move one sheep from a source user to a destination user, in table
 * transferts; it records when the request was made and answered, a status stored by enum name, a
 * free note and a refusal reason.
 */
package sn.ladoum.bergerie.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import sn.ladoum.bergerie.entity.enums.StatutTransfert;

/** Demande de transfert d'un mouton d'une bergerie (source) vers une autre (destination). */
@Entity
@Table(name = "transferts")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class Transfert {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    private Mouton mouton;

    /**
     * Source and destination are both Utilisateur rows, mapped as two separate foreign keys on the
     * same table.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private Utilisateur source;

    @ManyToOne(fetch = FetchType.LAZY)
    private Utilisateur destination;

    /**
     * LocalDateTime, unlike the LocalDate fields of the other entities, so request and answer keep
     * their time of day.
     */
    private LocalDateTime dateDemande;
    private LocalDateTime dateReponse;

    @Enumerated(EnumType.STRING)
    private StatutTransfert statut;

    private String note;
    private String motifRefus;
}
