/*
 * JPA entity for one sheep row in table moutons. Each sheep may point to a father and a mother
 * that are themselves Mouton rows, to its owning user and to the birth record it came from, all
 * loaded lazily. Sex and status are stored by enum name, so renaming a Sexe or StatutMouton
 * constant leaves existing rows unreadable.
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

import sn.ladoum.bergerie.entity.enums.Sexe;
import sn.ladoum.bergerie.entity.enums.StatutMouton;

/** Mouton Ladoum, rattaché à un éleveur, avec ses parents et sa naissance. */
@Entity
@Table(name = "moutons")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class Mouton {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** DDMMYYYY de la naissance + '#' + id (voir MoutonService.genererNumero). */
    private String numeroIdentification;

    private String nom;

    @Enumerated(EnumType.STRING)
    private Sexe sexe;

    private LocalDate dateNaissance;
    private LocalDate dateEntreeSysteme;
    private String race;
    private String couleur;
    private String caracteristiques;
    private String photo;

    @Enumerated(EnumType.STRING)
    private StatutMouton statut;

    /**
     * Boxed Boolean, so null is possible and differs from false.
     */
    private Boolean reproducteur;

    /**
     * Self-reference to another Mouton row, which lets lineage be walked upward one generation at
     * a time; being lazy, reading it outside an open Hibernate session raises a
     * LazyInitializationException.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private Mouton pere;

    @ManyToOne(fetch = FetchType.LAZY)
    private Mouton mere;

    @ManyToOne(fetch = FetchType.LAZY)
    private Utilisateur eleveur;

    /** Naissance d'origine ; l'agneau redevient orphelin si elle est supprimée. */
    @ManyToOne(fetch = FetchType.LAZY)
    @OnDelete(action = OnDeleteAction.SET_NULL)
    private Naissance naissance;
}
