/*
 * Records sheep births and the lambs born from them. Users with role ELEVEUR are limited to births
 * whose mother belongs to them. Reads go through toDto, which queries lambs by the birth id.
 * Writes go through toEntity, which checks that the mother is FEMELLE and any father is MALE, then
 * checks ownership of the mother. enregistrerNaissanceComplete saves the birth, hands it to
 * SaillieService, then creates each lamb with two saves so its identification number can use the
 * generated id. The caller's identity is read from the Spring Security context on every check, and
 * the class-level @Transactional makes each public method a single transaction.
 */
package sn.ladoum.bergerie.service;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import sn.ladoum.bergerie.dto.AgneauDto;
import sn.ladoum.bergerie.dto.AgneauResumeDto;
import sn.ladoum.bergerie.dto.MoutonDto;
import sn.ladoum.bergerie.dto.NaissanceCompleteDto;
import sn.ladoum.bergerie.dto.NaissanceDto;
import sn.ladoum.bergerie.dto.NaissanceResultatDto;
import sn.ladoum.bergerie.entity.Mouton;
import sn.ladoum.bergerie.entity.Naissance;
import sn.ladoum.bergerie.entity.Utilisateur;
import sn.ladoum.bergerie.entity.enums.Role;
import sn.ladoum.bergerie.entity.enums.Sexe;
import sn.ladoum.bergerie.entity.enums.StatutMouton;
import sn.ladoum.bergerie.exception.ResourceNotFoundException;
import sn.ladoum.bergerie.repository.MoutonRepository;
import sn.ladoum.bergerie.repository.NaissanceRepository;
import sn.ladoum.bergerie.repository.UtilisateurRepository;

@Service
@RequiredArgsConstructor
@Transactional
public class NaissanceService {

    private final NaissanceRepository naissanceRepository;
    private final MoutonRepository moutonRepository;
    private final UtilisateurRepository utilisateurRepository;
    /**
     * Used only by enregistrerNaissanceComplete, which passes it the mother id, the birth date and
     * the saved birth.
     */
    private final SaillieService saillieService;

    @Transactional(readOnly = true)
    public List<NaissanceDto> findAll() {
        // A null id means no filter: admins, other roles and callers with no matching user all see
        // every birth, and only an ELEVEUR is narrowed to births of their own ewes.
        Long eleveurId = eleveurFilterId();
        List<Naissance> resultat = (eleveurId != null)
                ? naissanceRepository.findByMereEleveurId(eleveurId)
                : naissanceRepository.findAll();
        // toDto runs one lamb query per birth, so listing N births issues N extra queries.
        return resultat.stream().map(this::toDto).toList();
    }

    @Transactional(readOnly = true)
    public NaissanceDto findById(Long id) {
        // The lookup comes before the access check, so an unknown id yields
        // ResourceNotFoundException whatever the caller's role.
        Naissance n = getEntity(id);
        checkAccess(n);
        return toDto(n);
    }

    public NaissanceDto create(NaissanceDto dto) {
        // No lambs are created here, and nombrePetits is stored exactly as sent; toEntity does the
        // mother and father validation and the ownership check.
        return toDto(naissanceRepository.save(toEntity(dto, new Naissance())));
    }

    /**
     * Crée la naissance ET les agneaux associés, en une seule opération
     * transactionnelle, puis clôture la saillie correspondante de la mère.
     * Si la base rejette une insertion, toute l'opération est annulée (rollback)
     * et aucun enregistrement partiel n'est persisté.
     */
    public NaissanceResultatDto enregistrerNaissanceComplete(NaissanceCompleteDto dto) {
        Mouton mere = moutonRepository.findById(dto.getMereId())
                .orElseThrow(() -> ResourceNotFoundException.of("Mouton mère", dto.getMereId()));
        // All validation happens before anything is saved, so a rejected request writes nothing.
        if (mere.getSexe() != Sexe.FEMELLE) {
            throw new IllegalArgumentException("La mère doit être de sexe FEMELLE");
        }
        checkMereAccess(mere);

        // Le père est optionnel.
        Mouton pere = null;
        if (dto.getPereId() != null) {
            pere = moutonRepository.findById(dto.getPereId())
                    .orElseThrow(() -> ResourceNotFoundException.of("Mouton père", dto.getPereId()));
            if (pere.getSexe() != Sexe.MALE) {
                throw new IllegalArgumentException("Le père doit être de sexe MALE");
            }
        }

        // L'éleveur attribué aux agneaux est déterminé ainsi :
        // - l'utilisateur connecté s'il est un éleveur (périmètre verrouillé) ;
        // - l'administrateur doit le choisir via dto.eleveurId ;
        // - sinon dto.eleveurId s'il est fourni, puis l'éleveur de la mère,
        //   puis l'utilisateur connecté.
        Utilisateur current = currentUser();
        Utilisateur eleveur;
        // An ELEVEUR always becomes the lambs' owner, even if dto.eleveurId names someone else.
        if (current != null && current.getRole() == Role.ELEVEUR) {
            eleveur = current;
        } else if (current != null && current.getRole() == Role.ADMIN) {
            if (dto.getEleveurId() == null) {
                throw new IllegalArgumentException(
                        "L'administrateur doit choisir l'éleveur à rattacher.");
            }
            eleveur = utilisateurRepository.findById(dto.getEleveurId())
                    .orElseThrow(() -> ResourceNotFoundException.of("Utilisateur", dto.getEleveurId()));
        } else if (dto.getEleveurId() != null) {
            eleveur = utilisateurRepository.findById(dto.getEleveurId())
                    .orElseThrow(() -> ResourceNotFoundException.of("Utilisateur", dto.getEleveurId()));
        } else if (mere.getEleveur() != null) {
            eleveur = mere.getEleveur();
        } else {
            // current may be null here, for example when no matching user exists and the mother
            // has no éleveur, leaving the lambs without an owner.
            eleveur = current;
        }

        Naissance naissance = Naissance.builder()
                .date(dto.getDate())
                .pere(pere)
                .mere(mere)
                .nombrePetits(dto.getAgneaux().size())
                .build();
        // Saved first so that it has an id before SaillieService and the lambs reference it.
        naissance = naissanceRepository.save(naissance);

        // Clôture de la saillie de la mère liée à cette naissance.
        saillieService.cloturerPourNaissance(mere.getId(), dto.getDate(), naissance);

        List<Mouton> agneauxCrees = new ArrayList<>();
        for (AgneauDto a : dto.getAgneaux()) {
            Mouton agneau = Mouton.builder()
                    .nom(a.getNom())
                    .sexe(a.getSexe())
                    .dateNaissance(a.getDateNaissance() != null ? a.getDateNaissance() : dto.getDate())
                    .dateEntreeSysteme(LocalDate.now())
                    .race("Ladoum")
                    .couleur(a.getCouleur())
                    .caracteristiques(a.getCaracteristiques())
                    .statut(StatutMouton.VIVANT)
                    .pere(pere)
                    .mere(mere)
                    .eleveur(eleveur)
                    .naissance(naissance)
                    .build();
            // Première sauvegarde pour obtenir l'ID auto-généré,
            // puis calcul du numéro et seconde sauvegarde.
            agneau = moutonRepository.save(agneau);
            // The number depends on the database id, which only exists after the first save; this
            // is why each lamb is saved twice.
            agneau.setNumeroIdentification(
                    MoutonService.genererNumero(agneau.getDateNaissance(), agneau.getId()));
            // The result of the second save is what gets returned, so the DTO carries the
            // identification number.
            agneauxCrees.add(moutonRepository.save(agneau));
        }

        return NaissanceResultatDto.builder()
                .naissance(toDto(naissance))
                .agneaux(agneauxCrees.stream().map(this::toMoutonDto).toList())
                .build();
    }

    public NaissanceDto update(Long id, NaissanceDto dto) {
        Naissance naissance = getEntity(id);
        checkAccess(naissance);
        // checkAccess covers the current mother, and toEntity then re-checks the new mother, so an
        // ELEVEUR can neither edit another owner's birth nor move their own birth onto another
        // owner's ewe. Lambs already linked keep their own father and mother.
        return toDto(naissanceRepository.save(toEntity(dto, naissance)));
    }

    public void delete(Long id) {
        Naissance naissance = getEntity(id);
        checkAccess(naissance);
        naissanceRepository.delete(naissance);
    }

    private Naissance getEntity(Long id) {
        return naissanceRepository.findById(id)
                .orElseThrow(() -> ResourceNotFoundException.of("Naissance", id));
    }

    // ── Périmètre éleveur ────────────────────────────────────────────────────

    private Utilisateur currentUser() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // Returns null in four cases: no authentication, an unauthenticated token, the anonymous
        // principal name, or an email with no stored user. Callers treat null as unrestricted.
        if (auth == null || !auth.isAuthenticated()) return null;
        String email = auth.getName();
        if (email == null || "anonymousUser".equals(email)) return null;
        return utilisateurRepository.findByEmail(email).orElse(null);
    }

    private Long eleveurFilterId() {
        Utilisateur current = currentUser();
        // Only the ELEVEUR role yields a filter id; every other case returns null.
        return (current != null && current.getRole() == Role.ELEVEUR) ? current.getId() : null;
    }

    /**
     * Une naissance est rattachée à un éleveur via sa mère. L'éleveur ne peut
     * consulter/modifier/supprimer que les naissances de ses propres brebis.
     */
    private void checkAccess(Naissance naissance) {
        Utilisateur current = currentUser();
        // Non-éleveur callers, and callers with no resolved user, pass without any check.
        if (current == null || current.getRole() != Role.ELEVEUR) return;
        Long proprio = (naissance.getMere() != null && naissance.getMere().getEleveur() != null)
                ? naissance.getMere().getEleveur().getId()
                : null;
        // When the mother has no éleveur, proprio is null and equals fails, so the ELEVEUR is
        // denied rather than allowed.
        if (!current.getId().equals(proprio)) {
            throw new AccessDeniedException("Cette naissance n'est pas rattachée à votre compte.");
        }
    }

    /**
     * L'éleveur ne peut enregistrer une naissance que pour ses propres brebis.
     */
    private void checkMereAccess(Mouton mere) {
        Utilisateur current = currentUser();
        if (current == null || current.getRole() != Role.ELEVEUR) return;
        Long proprio = mere.getEleveur() != null ? mere.getEleveur().getId() : null;
        // Same rule as checkAccess: an ewe with no éleveur is treated as belonging to someone
        // else.
        if (!current.getId().equals(proprio)) {
            throw new AccessDeniedException("Cette brebis n'est pas rattachée à votre compte.");
        }
    }

    // ── Mappers ──────────────────────────────────────────────────────────────

    private Naissance toEntity(NaissanceDto dto, Naissance naissance) {
        naissance.setDate(dto.getDate());
        // Taken from the DTO as given, not recounted from the lambs that are actually linked.
        naissance.setNombrePetits(dto.getNombrePetits());

        Mouton mere = moutonRepository.findById(dto.getMereId())
                .orElseThrow(() -> ResourceNotFoundException.of("Mouton mère", dto.getMereId()));
        if (mere.getSexe() != Sexe.FEMELLE) {
            throw new IllegalArgumentException("La mère doit être de sexe FEMELLE");
        }
        checkMereAccess(mere);
        // The mother is always set, which toDto relies on when it reads getMere() without a null
        // check.
        naissance.setMere(mere);

        // Le père est facultatif.
        if (dto.getPereId() != null) {
            Mouton pere = moutonRepository.findById(dto.getPereId())
                    .orElseThrow(() -> ResourceNotFoundException.of("Mouton père", dto.getPereId()));
            if (pere.getSexe() != Sexe.MALE) {
                throw new IllegalArgumentException("Le père doit être de sexe MALE");
            }
            naissance.setPere(pere);
        } else {
            // Explicitly clears the father, so an update that omits pereId removes a previously
            // recorded father.
            naissance.setPere(null);
        }
        return naissance;
    }

    private NaissanceDto toDto(Naissance n) {
        // Lambs are fetched by the birth id instead of being read from the entity, so this costs
        // one query per call.
        List<AgneauResumeDto> agneaux = moutonRepository
                .findByNaissanceId(n.getId())
                .stream()
                .map(m -> AgneauResumeDto.builder()
                        .id(m.getId())
                        .nom(m.getNom())
                        .sexe(m.getSexe())
                        .numeroIdentification(m.getNumeroIdentification())
                        .build())
                .toList();

        return NaissanceDto.builder()
                .id(n.getId())
                .date(n.getDate())
                .pereId(n.getPere() != null ? n.getPere().getId() : null)
                .pereNom(n.getPere() != null ? n.getPere().getNom() : null)
                .mereId(n.getMere().getId())
                .mereNom(n.getMere().getNom())
                .nombrePetits(n.getNombrePetits())
                .agneaux(agneaux)
                .build();
    }

    /**
     * Used only for the lambs just created in enregistrerNaissanceComplete; parent and owner
     * fields fall back to null when the relation is absent.
     */
    private MoutonDto toMoutonDto(Mouton m) {
        return MoutonDto.builder()
                .id(m.getId())
                .numeroIdentification(m.getNumeroIdentification())
                .nom(m.getNom())
                .sexe(m.getSexe())
                .dateNaissance(m.getDateNaissance())
                .dateEntreeSysteme(m.getDateEntreeSysteme())
                .race(m.getRace())
                .couleur(m.getCouleur())
                .caracteristiques(m.getCaracteristiques())
                .photo(m.getPhoto())
                .statut(m.getStatut())
                .pereId(m.getPere() != null ? m.getPere().getId() : null)
                .pereNom(m.getPere() != null ? m.getPere().getNom() : null)
                .mereId(m.getMere() != null ? m.getMere().getId() : null)
                .mereNom(m.getMere() != null ? m.getMere().getNom() : null)
                .eleveurId(m.getEleveur() != null ? m.getEleveur().getId() : null)
                .eleveurNom(m.getEleveur() != null ? m.getEleveur().getNom() : null)
                .build();
    }
}
