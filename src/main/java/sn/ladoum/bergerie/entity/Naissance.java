/*
 * JPA entity for one birth in table naissances, holding its date, the lazily loaded father and
 * mother sheep and the litter size; it keeps no collection of lambs, as that link lives on the
 * Mouton side.
 */
package sn.ladoum.bergerie.entity;

import jakarta.persistence.Entity;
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

/** Mise bas d'une brebis (les agneaux pointent vers elle via Mouton.naissance). */
@Entity
@Table(name = "naissances")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class Naissance {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private LocalDate date;

    @ManyToOne(fetch = FetchType.LAZY)
    private Mouton pere;

    @ManyToOne(fetch = FetchType.LAZY)
    private Mouton mere;

    /**
     * Litter size stored as a plain count, independent of how many Mouton rows reference this
     * birth.
     */
    private Integer nombrePetits;
}
