/*
 * Sheep transfers are queried from the sending side, the receiving side, or by animal, and can be
 * narrowed to a single status.
 */
package sn.ladoum.bergerie.repository;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import sn.ladoum.bergerie.entity.Transfert;
import sn.ladoum.bergerie.entity.enums.StatutTransfert;

@Repository
public interface TransfertRepository extends JpaRepository<Transfert, Long> {
    List<Transfert> findBySourceId(Long sourceId);
    List<Transfert> findByDestinationId(Long destinationId);
    List<Transfert> findBySourceIdAndStatut(Long sourceId, StatutTransfert statut);
    List<Transfert> findByDestinationIdAndStatut(Long destinationId, StatutTransfert statut);
    /**
     * Sorted with the newest request first, this gives the animal's transfer history.
     */
    List<Transfert> findByMoutonIdOrderByDateDemandeDesc(Long moutonId);
    /**
     * Empty when the animal has no transfer in that status, otherwise the most recently requested
     * one.
     */
    Optional<Transfert> findFirstByMoutonIdAndStatutOrderByDateDemandeDesc(Long moutonId, StatutTransfert statut);
}
