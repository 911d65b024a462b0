/*
 * Users are found, or checked for uniqueness, by email, phone or sheepfold name, and can be listed
 * by role.
 */
package sn.ladoum.bergerie.repository;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import sn.ladoum.bergerie.entity.Utilisateur;
import sn.ladoum.bergerie.entity.enums.Role;

@Repository
public interface UtilisateurRepository extends JpaRepository<Utilisateur, Long> {
    /**
     * Email is the login identifier that the security user lookup reads.
     */
    Optional<Utilisateur> findByEmail(String email);
    Optional<Utilisateur> findByTelephone(String telephone);
    boolean existsByEmail(String email);
    boolean existsByTelephone(String telephone);
    /**
     * Case is ignored, so a sheepfold name that differs only in letter case counts as already
     * taken.
     */
    boolean existsByNomBergerieIgnoreCase(String nomBergerie);
    List<Utilisateur> findByRole(Role role);
}
