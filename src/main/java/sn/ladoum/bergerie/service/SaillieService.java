/*
 * Manages mating records for ewes. A mating is created only after checks on sex, ownership, age,
 * any ongoing gestation and the rest period after the last actual lambing. It is then moved
 * through confirmation or failure, or closed when a birth is recorded. Every path loads or saves
 * Saillie entities through the repository and returns them through toDto, which adds live day
 * counts for records still in gestation. The current user is resolved from the Spring Security
 * context on each call: an ELEVEUR is limited to records whose mother they own, while a null user
 * or any other role passes unrestricted. etatReproducteur applies the same age, gestation and rest
 * rules to report, without throwing, whether a ewe can be mated today.
 */
package sn.ladoum.bergerie.service;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import sn.ladoum.bergerie.dto.EtatReproducteurDto;
import sn.ladoum.bergerie.dto.SaillieDto;
import sn.ladoum.bergerie.entity.Mouton;
import sn.ladoum.bergerie.entity.Naissance;
import sn.ladoum.bergerie.entity.Saillie;
import sn.ladoum.bergerie.entity.Utilisateur;
import sn.ladoum.bergerie.entity.enums.Role;
import sn.ladoum.bergerie.entity.enums.Sexe;
import sn.ladoum.bergerie.entity.enums.StatutSaillie;
import sn.ladoum.bergerie.exception.ResourceNotFoundException;
import sn.ladoum.bergerie.repository.MoutonRepository;
import sn.ladoum.bergerie.repository.SaillieRepository;
import sn.ladoum.bergerie.repository.UtilisateurRepository;

/**
 * Service des saillies.
 *
 * <p>Modèle métier :
 * <ul>
 *   <li>Une saillie enregistre l'accouplement (pere + mere + date).</li>
 *   <li>Statut initial = EN_GESTATION, date de mise bas prévue = date + 150 jours.</li>
 *   <li>Lors de l'enregistrement d'une naissance, le statut passe à
 *       TERMINEE et {@code dateMiseBasReelle} est mémorisée.</li>
 *   <li>Garde-fous :
 *       <ul>
 *         <li>Mère FEMELLE et adulte (≥ 7 mois).</li>
 *         <li>Pas une saillie EN_GESTATION déjà en cours pour cette mère.</li>
 *         <li>Repos minimum 45 jours après une mise bas marquée comme réelle.</li>
 *       </ul>
 *   </li>
 * </ul>
 */
@Service
@RequiredArgsConstructor
@Transactional
public class SaillieService {

    /**
     * Gestation length added to the mating date to get the expected lambing date, both in create
     * and when update changes the date; for example a mating on day 0 gives an expected date on
     * day 150.
     */
    public static final int GESTATION_JOURS = 150;
    public static final int GESTATION_MIN = 148;
    public static final int GESTATION_MAX = 152;

    /**
     * Jours de repos minimum après une mise bas avant une nouvelle saillie.
     */
    public static final int REPOS_APRES_MISE_BAS_JOURS = 45;

    /** Âge minimum (en mois) à partir duquel une femelle peut être saillie. */
    public static final int AGE_MIN_SAILLIE_MOIS = 7;

    /**
     * Repositories for matings, sheep and users; moutonService is only used for the access check
     * in etatReproducteur.
     */
    private final SaillieRepository saillieRepository;
    private final MoutonRepository moutonRepository;
    private final UtilisateurRepository utilisateurRepository;
    private final MoutonService moutonService;

    /**
     * Read-only override of the class-wide transaction for the list query.
     */
    @Transactional(readOnly = true)
    public List<SaillieDto> findAll() {
        // A breeder gets only matings whose mother they own; a null filter (no resolved user, or a
        // role other than ELEVEUR) returns every mating.
        Long eleveurId = eleveurFilterId();
        List<Saillie> list = (eleveurId != null)
                ? saillieRepository.findByMereEleveurId(eleveurId)
                : saillieRepository.findAll();
        return list.stream().map(this::toDto).toList();
    }

    @Transactional(readOnly = true)
    public SaillieDto findById(Long id) {
        // Load first so an unknown id fails with ResourceNotFoundException before any access
        // check.
        Saillie s = getEntity(id);
        checkAccess(s);
        return toDto(s);
    }

    /**
     * Checks run in a fixed order: the mother exists and is female, the father exists and is male,
     * the breeder owns the mother, then age, active gestation and rest period. The first failing
     * rule decides the error.
     */
    public SaillieDto create(SaillieDto dto) {
        Mouton mere = moutonRepository.findById(dto.getMereId())
                .orElseThrow(() -> ResourceNotFoundException.of("Mouton mère", dto.getMereId()));
        if (mere.getSexe() != Sexe.FEMELLE) {
            throw new IllegalArgumentException("La mère doit être de sexe FEMELLE");
        }

        Mouton pere = moutonRepository.findById(dto.getPereId())
                .orElseThrow(() -> ResourceNotFoundException.of("Mouton père", dto.getPereId()));
        if (pere.getSexe() != Sexe.MALE) {
            throw new IllegalArgumentException("Le père doit être de sexe MALE");
        }

        // Un éleveur ne peut saillir que ses propres femelles
        Utilisateur current = currentUser();
        // Only the mother's owner is checked; the father may belong to another breeder, which
        // toDto shows through pereEleveurId and pereEleveurNom.
        if (current != null && current.getRole() == Role.ELEVEUR) {
            if (mere.getEleveur() == null || !mere.getEleveur().getId().equals(current.getId())) {
                throw new AccessDeniedException("Cette femelle n'appartient pas à votre bergerie.");
            }
        }

        // A missing date means today; every later guard and the expected lambing date are computed
        // from this value, so a back-dated mating is judged at its own date.
        LocalDate dateSaillie = dto.getDate() != null ? dto.getDate() : LocalDate.now();

        // === Garde-fou âge : la femelle doit avoir au moins 7 mois à la saillie ===
        if (mere.getNaissance() != null && mere.getDateNaissance() != null) {
            // MONTHS.between counts whole months only, so a ewe aged 6 months and 20 days at the
            // mating date yields 6 and is rejected. The check is skipped when either the birth
            // link or the birth date is null.
            long moisAge = ChronoUnit.MONTHS.between(mere.getDateNaissance(), dateSaillie);
            if (moisAge < AGE_MIN_SAILLIE_MOIS) {
                throw new IllegalStateException(
                        "Cette femelle est trop jeune pour une saillie : "
                        + moisAge + " mois (minimum " + AGE_MIN_SAILLIE_MOIS + " mois).");
            }
        }

        // === Garde-fou 1 : pas de saillie en double si déjà en gestation ===
        Optional<Saillie> gestationActive = saillieRepository
                .findFirstByMereIdAndStatutOrderByDateDesc(mere.getId(), StatutSaillie.EN_GESTATION);
        // Any EN_GESTATION record blocks a new mating; a record marked ECHEC or TERMINEE no longer
        // matches this query.
        if (gestationActive.isPresent()) {
            LocalDate prevue = gestationActive.get().getDateMiseBasPrevue();
            throw new IllegalStateException(
                    "Cette femelle est déjà en gestation. Mise bas prévue le " + prevue + ".");
        }

        // === Garde-fou 2 : repos minimal après la dernière mise bas ===
        Optional<Saillie> derniereMB = saillieRepository
                .findFirstByMereIdAndDateMiseBasReelleIsNotNullOrderByDateMiseBasReelleDesc(mere.getId());
        if (derniereMB.isPresent()) {
            LocalDate dmb = derniereMB.get().getDateMiseBasReelle();
            // Days from the latest actual lambing to the mating date: a lambing 30 days earlier
            // gives 30, which is below 45, so the message reports 15 remaining days. A negative
            // value, when the mating is dated before that lambing, is also rejected.
            long joursDepuis = ChronoUnit.DAYS.between(dmb, dateSaillie);
            if (joursDepuis < REPOS_APRES_MISE_BAS_JOURS) {
                long restant = REPOS_APRES_MISE_BAS_JOURS - joursDepuis;
                throw new IllegalStateException(
                        "Cette femelle a mis bas le " + dmb + ". Il faut attendre encore "
                        + restant + " jour(s) avant une nouvelle saillie (repos minimum de "
                        + REPOS_APRES_MISE_BAS_JOURS + " jours).");
            }
        }

        // New records start EN_GESTATION and the owning breeder is copied from the mother, not
        // from the current user.
        Saillie saillie = Saillie.builder()
                .date(dateSaillie)
                .pere(pere)
                .mere(mere)
                .dateMiseBasPrevue(dateSaillie.plusDays(GESTATION_JOURS))
                .statut(StatutSaillie.EN_GESTATION)
                .eleveur(mere.getEleveur())
                .note(dto.getNote())
                .build();
        // Map the saved entity so the returned DTO carries the generated id.
        return toDto(saillieRepository.save(saillie));
    }

    public void delete(Long id) {
        // Access is checked on the loaded entity before deletion, so a breeder who does not own
        // the mother gets AccessDeniedException and nothing is removed.
        Saillie s = getEntity(id);
        checkAccess(s);
        saillieRepository.delete(s);
    }

    /**
     * Marque une saillie EN_GESTATION en échec.
     * Libère la mère pour une nouvelle saillie.
     */
    public SaillieDto marquerEchec(Long id, String raison) {
        Saillie s = getEntity(id);
        checkAccess(s);
        // Only an ongoing gestation can fail; once ECHEC it no longer matches the active-gestation
        // query, so create accepts a new mating for this mother, subject to the age and rest
        // checks.
        if (s.getStatut() != StatutSaillie.EN_GESTATION) {
            throw new IllegalStateException(
                    "Seule une saillie EN_GESTATION peut être marquée en échec.");
        }
        s.setStatut(StatutSaillie.ECHEC);
        // A null or blank reason keeps the existing note; otherwise the reason replaces it rather
        // than being appended.
        if (raison != null && !raison.isBlank()) {
            s.setNote(raison);
        }
        return toDto(saillieRepository.save(s));
    }

    /**
     * Confirme la gestation d'une saillie EN_GESTATION.
     */
    public SaillieDto confirmer(Long id, LocalDate dateConfirmation) {
        Saillie s = getEntity(id);
        checkAccess(s);
        if (s.getStatut() != StatutSaillie.EN_GESTATION) {
            throw new IllegalStateException("Seule une saillie EN_GESTATION peut être confirmée.");
        }
        // Confirmation leaves the status EN_GESTATION and the expected lambing date unchanged; a
        // null date means today, and confirming again overwrites the earlier date.
        s.setConfirmee(true);
        s.setDateConfirmation(dateConfirmation != null ? dateConfirmation : LocalDate.now());
        return toDto(saillieRepository.save(s));
    }

    /**
     * Modifie une saillie existante. Autorisé tant que le statut n'est pas TERMINEE.
     * <ul>
     *   <li>date → recalcule la date de mise bas prévue (date + 150 j).</li>
     *   <li>père → doit être un mouton MALE.</li>
     *   <li>confirmée → si TRUE et dateConfirmation absente, on positionne la date fournie
     *       ou à défaut la date du jour ; si FALSE, la date de confirmation est effacée.</li>
     *   <li>Le père peut toujours être changé tant que la saillie n'est pas terminée
     *       (on accepte aussi sur une saillie EN_GESTATION).</li>
     * </ul>
     */
    public SaillieDto update(Long id, SaillieDto dto) {
        Saillie s = getEntity(id);
        checkAccess(s);
        // ECHEC records stay editable; only TERMINEE is frozen.
        if (s.getStatut() == StatutSaillie.TERMINEE) {
            throw new IllegalStateException("Une saillie terminée ne peut plus être modifiée.");
        }

        // Changing the date recomputes the expected lambing date, so moving the mating 10 days
        // later moves the expected date 10 days later too.
        if (dto.getDate() != null && !dto.getDate().equals(s.getDate())) {
            s.setDate(dto.getDate());
            s.setDateMiseBasPrevue(dto.getDate().plusDays(GESTATION_JOURS));
        }

        // A father id equal to the current one skips the lookup; a different one must exist and be
        // MALE, and its owner does not matter here.
        if (dto.getPereId() != null && !dto.getPereId().equals(s.getPere().getId())) {
            Mouton pere = moutonRepository.findById(dto.getPereId())
                    .orElseThrow(() -> ResourceNotFoundException.of("Mouton père", dto.getPereId()));
            if (pere.getSexe() != Sexe.MALE) {
                throw new IllegalArgumentException("Le père doit être de sexe MALE");
            }
            s.setPere(pere);
        }

        // A null note leaves the existing one; an empty string still overwrites it.
        if (dto.getNote() != null) {
            s.setNote(dto.getNote());
        }

        // Gestion de la confirmation
        if (dto.getConfirmee() != null) {
            s.setConfirmee(dto.getConfirmee());
            // When already confirmed with a date, sending true keeps the stored date and ignores
            // any date in the DTO; only an unset date is filled, from the DTO or else today.
            if (dto.getConfirmee() && s.getDateConfirmation() == null) {
                s.setDateConfirmation(dto.getDateConfirmation() != null
                        ? dto.getDateConfirmation() : LocalDate.now());
            }
            // Sending false clears the confirmation date along with the flag.
            if (!dto.getConfirmee()) {
                s.setDateConfirmation(null);
            }
        } else if (dto.getDateConfirmation() != null) {
            // With confirmee absent, a supplied date replaces the stored one without changing the
            // flag.
            s.setDateConfirmation(dto.getDateConfirmation());
        }

        return toDto(saillieRepository.save(s));
    }

    /**
     * Clôture la saillie en gestation associée à la mère lors d'une naissance.
     */
    public Optional<Saillie> cloturerPourNaissance(Long mereId,
                                                    LocalDate dateMiseBas,
                                                    Naissance naissance) {
        // Picks the most recent EN_GESTATION record by mating date; when none exists nothing
        // changes, and the empty Optional lets the caller see that no mating was closed.
        Optional<Saillie> active = saillieRepository
                .findFirstByMereIdAndStatutOrderByDateDesc(mereId, StatutSaillie.EN_GESTATION);
        active.ifPresent(s -> {
            s.setStatut(StatutSaillie.TERMINEE);
            // Setting the actual lambing date is what starts the 45-day rest period enforced by
            // create and etatReproducteur.
            s.setDateMiseBasReelle(dateMiseBas);
            s.setNaissance(naissance);
            saillieRepository.save(s);
        });
        return active;
    }

    /**
     * État reproducteur d'une femelle :
     * <ul>
     *   <li>Saillie active si elle existe.</li>
     *   <li>Dernière mise bas réelle.</li>
     *   <li>Décision d'éligibilité à une nouvelle saillie.</li>
     * </ul>
     */
    @Transactional(readOnly = true)
    public EtatReproducteurDto etatReproducteur(Long moutonId) {
        Mouton m = moutonRepository.findById(moutonId)
                .orElseThrow(() -> ResourceNotFoundException.of("Mouton", moutonId));
        // Ownership of the sheep is checked through MoutonService before any state is reported.
        moutonService.checkAccess(m);

        // Any sex other than FEMELLE yields a blocked state with the male message and no further
        // lookups.
        if (m.getSexe() != Sexe.FEMELLE) {
            return EtatReproducteurDto.builder()
                    .moutonId(moutonId)
                    .enGestation(false)
                    .peutEtreSaillie(false)
                    .raisonBlocage("Ce mouton est un mâle.")
                    .build();
        }

        // Start from eligible and not in gestation; the checks below can only turn eligibility
        // off.
        EtatReproducteurDto.EtatReproducteurDtoBuilder b = EtatReproducteurDto.builder()
                .moutonId(moutonId)
                .enGestation(false)
                .peutEtreSaillie(true);

        LocalDate aujourdhui = LocalDate.now();

        // === Garde-fou âge ===
        if (m.getNaissance() != null && m.getDateNaissance() != null) {
            long moisAge = ChronoUnit.MONTHS.between(
                    m.getDateNaissance(), aujourdhui);
            if (moisAge < AGE_MIN_SAILLIE_MOIS) {
                // Example: a ewe aged 5 whole months gets 2 remaining months; this early return
                // leaves the gestation and lambing fields unset.
                long moisRestants = AGE_MIN_SAILLIE_MOIS - moisAge;
                return b.peutEtreSaillie(false)
                        .raisonBlocage("Trop jeune pour une saillie : " + moisAge + " mois (minimum "
                                + AGE_MIN_SAILLIE_MOIS + " mois, encore " + moisRestants + " mois).")
                        .build();
            }
        }

        // Saillie active ?
        Optional<Saillie> active = saillieRepository
                .findFirstByMereIdAndStatutOrderByDateDesc(moutonId, StatutSaillie.EN_GESTATION);
        if (active.isPresent()) {
            Saillie s = active.get();
            // Day counts are relative to today: jAvant becomes negative once the expected date has
            // passed, and jGest counts days since the mating.
            int jAvant = (int) ChronoUnit.DAYS.between(aujourdhui, s.getDateMiseBasPrevue());
            int jGest = (int) ChronoUnit.DAYS.between(s.getDate(), aujourdhui);
            b.enGestation(true)
                    .gestationActive(toDto(s))
                    .joursAvantMiseBas(jAvant)
                    .joursGestation(jGest)
                    .peutEtreSaillie(false)
                    .raisonBlocage("En gestation (mise bas prévue le " + s.getDateMiseBasPrevue() + ")");
        }

        // Dernière mise bas réelle
        Optional<Saillie> derniereMB = saillieRepository
                .findFirstByMereIdAndDateMiseBasReelleIsNotNullOrderByDateMiseBasReelleDesc(moutonId);
        if (derniereMB.isPresent()) {
            LocalDate dmb = derniereMB.get().getDateMiseBasReelle();
            int jDepuis = (int) ChronoUnit.DAYS.between(dmb, aujourdhui);
            b.derniereMiseBas(dmb).joursDepuisDerniereMiseBas(jDepuis);

            // The rest rule only applies without an active gestation, so the gestation reason set
            // above is never overwritten; the last lambing date and its day count are still
            // reported in both cases.
            if (active.isEmpty() && jDepuis < REPOS_APRES_MISE_BAS_JOURS) {
                int restant = REPOS_APRES_MISE_BAS_JOURS - jDepuis;
                b.peutEtreSaillie(false)
                        .raisonBlocage("Repos post mise bas : encore " + restant
                                + " jour(s) (" + REPOS_APRES_MISE_BAS_JOURS + "j minimum).");
            }
        }

        return b.build();
    }

    // ====================================================
    // Helpers
    // ====================================================

    private Saillie getEntity(Long id) {
        return saillieRepository.findById(id)
                .orElseThrow(() -> ResourceNotFoundException.of("Saillie", id));
    }

    private void checkAccess(Saillie s) {
        Utilisateur current = currentUser();
        // Unresolved users and every role other than ELEVEUR pass without a check.
        if (current == null || current.getRole() != Role.ELEVEUR) return;
        // On valide la propriété via la mère (mouton) — l'eleveur de la saillie peut diverger
        Long proprio = (s.getMere() != null && s.getMere().getEleveur() != null)
                ? s.getMere().getEleveur().getId() : null;
        // A mating whose mother or mother's owner is null leaves proprio null, so a breeder is
        // always refused it.
        if (!current.getId().equals(proprio)) {
            throw new AccessDeniedException("Cette saillie n'est pas rattachée à votre compte.");
        }
    }

    /**
     * Returns the breeder's id to scope list queries, or null meaning no filter.
     */
    private Long eleveurFilterId() {
        Utilisateur current = currentUser();
        if (current != null && current.getRole() == Role.ELEVEUR) {
            return current.getId();
        }
        return null;
    }

    private Utilisateur currentUser() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // The principal name is looked up as an email; missing or unauthenticated authentication,
        // the anonymous principal, or an email with no matching user all give null.
        if (auth == null || !auth.isAuthenticated()) return null;
        String email = auth.getName();
        if (email == null || "anonymousUser".equals(email)) return null;
        return utilisateurRepository.findByEmail(email).orElse(null);
    }

    private SaillieDto toDto(Saillie s) {
        Integer jAvant = null;
        Integer jGest = null;
        // Live counts are only filled for EN_GESTATION and stay null for other statuses; for a
        // mating made 100 days ago, jGest is 100 and jAvant is 50.
        if (s.getStatut() == StatutSaillie.EN_GESTATION) {
            LocalDate today = LocalDate.now();
            jAvant = (int) ChronoUnit.DAYS.between(today, s.getDateMiseBasPrevue());
            jGest = (int) ChronoUnit.DAYS.between(s.getDate(), today);
        }
        // Every nested relation is null-guarded, so a record with a missing father, mother, birth
        // or breeder still maps, with those fields left null.
        return SaillieDto.builder()
                .id(s.getId())
                .date(s.getDate())
                .pereId(s.getPere() != null ? s.getPere().getId() : null)
                .pereNom(s.getPere() != null ? s.getPere().getNom() : null)
                .pereEleveurId(s.getPere() != null && s.getPere().getEleveur() != null
                        ? s.getPere().getEleveur().getId() : null)
                .pereEleveurNom(s.getPere() != null && s.getPere().getEleveur() != null
                        ? s.getPere().getEleveur().getNom() : null)
                .mereId(s.getMere() != null ? s.getMere().getId() : null)
                .mereNom(s.getMere() != null ? s.getMere().getNom() : null)
                .dateMiseBasPrevue(s.getDateMiseBasPrevue())
                .dateMiseBasReelle(s.getDateMiseBasReelle())
                .statut(s.getStatut())
                .naissanceId(s.getNaissance() != null ? s.getNaissance().getId() : null)
                .eleveurId(s.getEleveur() != null ? s.getEleveur().getId() : null)
                .eleveurNom(s.getEleveur() != null ? s.getEleveur().getNom() : null)
                .note(s.getNote())
                .confirmee(s.getConfirmee())
                .dateConfirmation(s.getDateConfirmation())
                .joursAvantMiseBas(jAvant)
                .joursGestation(jGest)
                .build();
    }
}
