/*
 * Spring Data JPA derives each query from its method name, and a nested path such as MereEleveurId
 * follows the mother to her breeder's id.
 */
package sn.ladoum.bergerie.repository;

import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import sn.ladoum.bergerie.entity.Naissance;

@Repository
public interface NaissanceRepository extends JpaRepository<Naissance, Long> {
    List<Naissance> findByMereId(Long mereId);
    List<Naissance> findByPereId(Long pereId);
    /**
     * Between includes both end dates.
     */
    List<Naissance> findByDateBetween(LocalDate debut, LocalDate fin);
    List<Naissance> findByMereEleveurId(Long eleveurId);
}
