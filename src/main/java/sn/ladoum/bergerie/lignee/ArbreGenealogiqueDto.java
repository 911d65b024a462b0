package sn.ladoum.bergerie.lignee;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import sn.ladoum.bergerie.entity.enums.Sexe;

/**
 * Nœud de l'arbre généalogique d'un mouton. La récursion est limitée à la
 * profondeur demandée.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ArbreGenealogiqueDto {

    private Long id;
    private String nom;
    private Sexe sexe;
    private LocalDate dateNaissance;

    private String photo;

    /** Père / mère – null si le parent est inconnu ou au-delà de la profondeur demandée. */
    private ArbreGenealogiqueDto pere;
    private ArbreGenealogiqueDto mere;
}
