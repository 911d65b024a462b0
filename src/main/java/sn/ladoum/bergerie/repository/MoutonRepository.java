/*
 * Spring Data JPA derives a query for each Mouton lookup from its method name: searches by name,
 * sex, status, parent or birth record, a count by status, and the same filters narrowed to one
 * breeder's flock. One lookup also locks the row it reads.
 */
package sn.ladoum.bergerie.repository;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import jakarta.persistence.LockModeType;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

import sn.ladoum.bergerie.entity.Mouton;
import sn.ladoum.bergerie.entity.enums.Sexe;
import sn.ladoum.bergerie.entity.enums.StatutMouton;

@Repository
public interface MoutonRepository extends JpaRepository<Mouton, Long> {
    List<Mouton> findByNomContainingIgnoreCase(String nom);
    List<Mouton> findBySexe(Sexe sexe);
    List<Mouton> findByStatut(StatutMouton statut);
    List<Mouton> findByPereId(Long pereId);
    List<Mouton> findByMereId(Long mereId);
    /**
     * Matches a mother's lambs born on an exact date that have no birth record linked yet.
     */
    List<Mouton> findByMereIdAndDateNaissanceAndNaissanceIsNull(Long mereId, LocalDate dateNaissance);
    List<Mouton> findByNaissanceId(Long naissanceId);
    long countByStatut(StatutMouton statut);

    /**
     * The row stays write-locked until the surrounding transaction ends, so callers must run
     * inside one.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    Optional<Mouton> findWithLockById(Long id);

    // Filtrage par eleveur (multi-utilisateur)
    List<Mouton> findByEleveurId(Long eleveurId);
    List<Mouton> findByEleveurIdAndSexe(Long eleveurId, Sexe sexe);
    List<Mouton> findByEleveurIdAndStatut(Long eleveurId, StatutMouton statut);
    List<Mouton> findByEleveurIdAndNomContainingIgnoreCase(Long eleveurId, String nom);
}
