/*
 * Breeding records are looked up by female, by status, or by the female's breeder, and the derived
 * queries reach through the mother to get to that breeder.
 */
package sn.ladoum.bergerie.repository;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import sn.ladoum.bergerie.entity.Saillie;
import sn.ladoum.bergerie.entity.enums.StatutSaillie;

@Repository
public interface SaillieRepository extends JpaRepository<Saillie, Long> {
    List<Saillie> findByMereId(Long mereId);
    /**
     * Returns the most recent breeding of this female with the given status, or empty when none
     * matches.
     */
    Optional<Saillie> findFirstByMereIdAndStatutOrderByDateDesc(Long mereId, StatutSaillie statut);
    /**
     * Only breedings with a recorded actual birth date count, and the one with the latest such
     * date is returned.
     */
    Optional<Saillie> findFirstByMereIdAndDateMiseBasReelleIsNotNullOrderByDateMiseBasReelleDesc(Long mereId);

    // Filtrage par eleveur (la saillie est rattachee a une femelle qui appartient a un eleveur)
    List<Saillie> findByMereEleveurId(Long eleveurId);
    List<Saillie> findByStatut(StatutSaillie statut);
    List<Saillie> findByMereEleveurIdAndStatut(Long eleveurId, StatutSaillie statut);
}
