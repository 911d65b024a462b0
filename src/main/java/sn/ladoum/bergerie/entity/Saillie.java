/*
 * JPA entity for one mating in table saillies, linking a male and a female sheep and the owning
 * user, with an expected and an actual lambing date, a status stored by enum name, a confirmation
 * flag with its date and a free note.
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

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

import sn.ladoum.bergerie.entity.enums.StatutSaillie;

/** Saillie (accouplement) d'une femelle par un mâle. */
@Entity
@Table(name = "saillies")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class Saillie {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private LocalDate date;

    @ManyToOne(fetch = FetchType.LAZY)
    private Mouton pere;

    @ManyToOne(fetch = FetchType.LAZY)
    private Mouton mere;

    /**
     * Expected and actual lambing dates are kept apart, so the gap between prediction and outcome
     * stays visible.
     */
    private LocalDate dateMiseBasPrevue;
    private LocalDate dateMiseBasReelle;

    @Enumerated(EnumType.STRING)
    private StatutSaillie statut;

    /**
     * Database-level ON DELETE SET NULL: removing the linked Naissance clears this reference
     * instead of blocking the delete, so a mating can lose its birth link while its own row
     * survives.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @OnDelete(action = OnDeleteAction.SET_NULL)
    private Naissance naissance;

    @ManyToOne(fetch = FetchType.LAZY)
    private Utilisateur eleveur;

    private String note;
    private Boolean confirmee;
    private LocalDate dateConfirmation;
}
