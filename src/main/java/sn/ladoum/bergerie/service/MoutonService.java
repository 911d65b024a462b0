/*
 * Reads, writes and searches sheep records, turning each entity into a MoutonDto and scoping data
 * to the logged-in user. currentUser maps the Spring Security principal to a Utilisateur by email.
 * From it, eleveurFilterId narrows list queries for an ELEVEUR, checkAccess rejects single-record
 * work on another breeder's sheep, and resolveEleveur picks the owner on writes. Writes go through
 * toEntity, which copies DTO fields, validates parents by sex and only lets a client clear the
 * photo, not set it. Photo files live in FileStorageService and are deleted when a record drops or
 * replaces its photo.
 */
package sn.ladoum.bergerie.service;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

import sn.ladoum.bergerie.dto.MoutonDto;
import sn.ladoum.bergerie.entity.Mouton;
import sn.ladoum.bergerie.entity.Utilisateur;
import sn.ladoum.bergerie.entity.enums.Role;
import sn.ladoum.bergerie.entity.enums.Sexe;
import sn.ladoum.bergerie.entity.enums.StatutMouton;
import sn.ladoum.bergerie.exception.ResourceNotFoundException;
import sn.ladoum.bergerie.repository.MoutonRepository;
import sn.ladoum.bergerie.repository.UtilisateurRepository;
import sn.ladoum.bergerie.storage.FileStorageService;

@Service
@RequiredArgsConstructor
@Transactional
public class MoutonService {

    private final MoutonRepository moutonRepository;
    private final UtilisateurRepository utilisateurRepository;
    private final FileStorageService fileStorageService;

    /**
     * Day, month and four-digit year with no separators: 5 March 2024 formats as "05032024".
     */
    private static final DateTimeFormatter FORMAT_NUMERO = DateTimeFormatter.ofPattern("ddMMyyyy");

    // ==================== LECTURE (avec filtrage multi-user) ====================

    @Transactional(readOnly = true)
    public List<MoutonDto> findAll() {
        // Null means no owner filter, which is what admins and callers with no resolved user get.
        Long eleveurId = eleveurFilterId();
        List<Mouton> moutons = eleveurId != null
                ? moutonRepository.findByEleveurId(eleveurId)
                : moutonRepository.findAll();
        return moutons.stream().map(this::toDto).toList();
    }

    @Transactional(readOnly = true)
    public MoutonDto findById(Long id) {
        // getEntity runs first, so an unknown id gives not-found before ownership is checked.
        Mouton m = getEntity(id);
        checkAccess(m);
        return toDto(m);
    }

    /**
     * Lecture publique : aucun controle d'appartenance a l'eleveur.
     */
    @Transactional(readOnly = true)
    public MoutonDto findPublicInfo(Long id) {
        return toDto(getEntity(id));
    }

    /**
     * Descendance directe du mouton :
     * - si c'est un male : tous ses enfants (via pereId)
     * - si c'est une femelle : tous ses petits (via mereId)
     */
    @Transactional(readOnly = true)
    public List<MoutonDto> descendanceDirecte(Long id) {
        Mouton m = getEntity(id);
        // Any sex other than MALE, including null, falls through to the mother lookup.
        List<Mouton> enfants = (m.getSexe() == Sexe.MALE)
                ? moutonRepository.findByPereId(id)
                : moutonRepository.findByMereId(id);
        return enfants.stream().map(this::toDto).toList();
    }

    /**
     * Numero d'identification = DDMMYYYY de la naissance + '#' + id technique.
     * Ex: date 21/02/2024, id 5 -> "21022024#5"
     */
    public static String genererNumero(LocalDate dateNaissance, Long id) {
        // Returns null when either part is missing, so a sheep without a birth date never gets a
        // number.
        if (dateNaissance == null || id == null) return null;
        return dateNaissance.format(FORMAT_NUMERO) + "#" + id;
    }

    // ==================== ECRITURE ====================

    public MoutonDto create(MoutonDto dto) {
        Mouton mouton = toEntity(dto, new Mouton());
        // Set only on creation; toEntity never touches it, so updates keep the original entry
        // date.
        mouton.setDateEntreeSysteme(LocalDate.now());
        // Sauvegarde d'abord pour obtenir l'ID, puis on calcule le numero
        mouton = moutonRepository.save(mouton);
        // The first save assigned the id and the second persists the number: birth 2024-02-21 with
        // id 5 gives "21022024#5".
        mouton.setNumeroIdentification(genererNumero(mouton.getDateNaissance(), mouton.getId()));
        return toDto(moutonRepository.save(mouton));
    }

    public MoutonDto update(Long id, MoutonDto dto) {
        Mouton mouton = getEntity(id);
        checkAccess(mouton);
        // Si la photo disparait, supprimer l'ancien fichier
        String anciennePhoto = mouton.getPhoto();
        // A non-null photo in the DTO keeps the stored one whatever its value, so only a null
        // triggers deletion; the file is removed before toEntity clears the field.
        if (anciennePhoto != null && dto.getPhoto() == null) {
            fileStorageService.delete(anciennePhoto);
        }
        // Recomputed from the incoming birth date, so editing the date changes the number while
        // the id part stays fixed.
        mouton.setNumeroIdentification(genererNumero(dto.getDateNaissance(), mouton.getId()));
        // toEntity overwrites every mapped field, so fields left null in the DTO are cleared, and
        // an admin can reassign the owner through eleveurId.
        return toDto(moutonRepository.save(toEntity(dto, mouton)));
    }

    public void delete(Long id) {
        Mouton mouton = getEntity(id);
        checkAccess(mouton);
        // The photo file is removed before the row itself.
        if (mouton.getPhoto() != null) {
            fileStorageService.delete(mouton.getPhoto());
        }
        moutonRepository.delete(mouton);
    }

    public MoutonDto uploadPhoto(Long id, MultipartFile file) {
        Mouton mouton = getEntity(id);
        checkAccess(mouton);
        // The new file is stored before the old one is deleted, so a failing upload leaves the
        // current photo in place.
        String url = fileStorageService.store(file, "moutons");
        if (mouton.getPhoto() != null) {
            fileStorageService.delete(mouton.getPhoto());
        }
        mouton.setPhoto(url);
        return toDto(moutonRepository.save(mouton));
    }

    // ==================== RECHERCHE ====================

    @Transactional(readOnly = true)
    public List<MoutonDto> searchByNom(String nom) {
        // Same owner scoping as findAll: a breeder searches only their own flock.
        Long eleveurId = eleveurFilterId();
        List<Mouton> resultat = eleveurId != null
                ? moutonRepository.findByEleveurIdAndNomContainingIgnoreCase(eleveurId, nom)
                : moutonRepository.findByNomContainingIgnoreCase(nom);
        return resultat.stream().map(this::toDto).toList();
    }

    @Transactional(readOnly = true)
    public List<MoutonDto> findBySexe(Sexe sexe) {
        Long eleveurId = eleveurFilterId();
        List<Mouton> resultat = eleveurId != null
                ? moutonRepository.findByEleveurIdAndSexe(eleveurId, sexe)
                : moutonRepository.findBySexe(sexe);
        return resultat.stream().map(this::toDto).toList();
    }

    @Transactional(readOnly = true)
    public List<MoutonDto> findByStatut(StatutMouton statut) {
        Long eleveurId = eleveurFilterId();
        List<Mouton> resultat = eleveurId != null
                ? moutonRepository.findByEleveurIdAndStatut(eleveurId, statut)
                : moutonRepository.findByStatut(statut);
        return resultat.stream().map(this::toDto).toList();
    }

    /**
     * Liste les MALES vivants marques reproducteurs (= beliers).
     */
    @Transactional(readOnly = true)
    public List<MoutonDto> listReproducteursMales() {
        // Loads every male with no owner filter, then filters in memory; a null reproducteur flag
        // counts as false.
        return moutonRepository.findBySexe(Sexe.MALE).stream()
                .filter(m -> m.getStatut() == StatutMouton.VIVANT)
                .filter(m -> Boolean.TRUE.equals(m.getReproducteur()))
                .map(this::toDto)
                .toList();
    }

    /**
     * Liste les FEMELLES vivantes (= brebis/agnelles).
     */
    @Transactional(readOnly = true)
    public List<MoutonDto> listReproductricesFemelles() {
        // No reproducteur check here, because toEntity forces the flag false for females, so every
        // living female qualifies.
        return moutonRepository.findBySexe(Sexe.FEMELLE).stream()
                .filter(m -> m.getStatut() == StatutMouton.VIVANT)
                .map(this::toDto)
                .toList();
    }

    // ==================== PRIVATE / SECURITE ====================

    @Transactional(readOnly = true)
    public Mouton getEntity(Long id) {
        // Throws ResourceNotFoundException when no row has this id.
        return moutonRepository.findById(id)
                .orElseThrow(() -> ResourceNotFoundException.of("Mouton", id));
    }

    /**
     * Renvoie l'id de l'eleveur a utiliser pour filtrer les listes :
     * - ELEVEUR -> son propre id (lecture filtree)
     * - ADMIN   -> null (pas de filtre)
     * - Anonyme -> null
     */
    private Long eleveurFilterId() {
        Utilisateur current = currentUser();
        // Only the ELEVEUR role is scoped; any other role yields null.
        if (current != null && current.getRole() == Role.ELEVEUR) {
            return current.getId();
        }
        return null;
    }

    public void checkAccess(Mouton mouton) {
        Utilisateur current = currentUser();
        // With no resolved user the check passes, as it does for every role other than ELEVEUR.
        if (current == null) return;
        if (current.getRole() == Role.ELEVEUR) {
            // A sheep with no owner gives null, which never equals the user's id, so a breeder is
            // denied it.
            Long proprio = mouton.getEleveur() != null ? mouton.getEleveur().getId() : null;
            if (!current.getId().equals(proprio)) {
                throw new AccessDeniedException("Ce mouton n'est pas rattaché à votre compte.");
            }
        }
    }

    private Mouton toEntity(MoutonDto dto, Mouton mouton) {
        mouton.setNom(dto.getNom());
        mouton.setSexe(dto.getSexe());
        mouton.setDateNaissance(dto.getDateNaissance());
        mouton.setRace(dto.getRace());
        mouton.setCouleur(dto.getCouleur());
        mouton.setCaracteristiques(dto.getCaracteristiques());
        // La photo ne se pose que par uploadPhoto : le client peut seulement la retirer
        mouton.setPhoto(dto.getPhoto() != null ? mouton.getPhoto() : null);
        mouton.setStatut(dto.getStatut());
        // Seul un MALE peut etre reproducteur ; toutes les femelles sont consideres
        // comme reproductrices.
        boolean flagReproducteur = dto.getReproducteur() != null && dto.getReproducteur();
        mouton.setReproducteur(dto.getSexe() == Sexe.MALE && flagReproducteur);
        // A null parent id clears the link; a non-null one must exist and have the expected sex.
        mouton.setPere(resolveMouton(dto.getPereId(), Sexe.MALE, "père"));
        mouton.setMere(resolveMouton(dto.getMereId(), Sexe.FEMELLE, "mère"));
        mouton.setEleveur(resolveEleveur(dto.getEleveurId()));
        return mouton;
    }

    /**
     * Résout l'éleveur propriétaire du mouton :
     * - ELEVEUR : toujours `currentUser` (les ids en DTO sont ignorés).
     * - ADMIN   : `eleveurId` du DTO obligatoire.
     * - Autres  : `eleveurId` du DTO s'il est fourni, sinon `currentUser`.
     */
    private Utilisateur resolveEleveur(Long id) {
        Utilisateur current = currentUser();
        // ELEVEUR : l'id ignore, c'est lui-même qui fait foi
        if (current != null && current.getRole() == Role.ELEVEUR) {
            return current;
        }
        // ADMIN : id != null obligatoire pour decider le proprietaire
        if (current != null && current.getRole() == Role.ADMIN) {
            if (id == null) {
                throw new IllegalArgumentException(
                        "L'administrateur doit choisir l'éleveur à rattacher.");
            }
            return utilisateurRepository.findById(id)
                    .orElseThrow(() -> ResourceNotFoundException.of("Utilisateur", id));
        }
        // Anonyme ou pas d'authentification : tente de resoudre par id, sinon current
        if (id != null) {
            return utilisateurRepository.findById(id)
                    .orElseThrow(() -> ResourceNotFoundException.of("Utilisateur", id));
        }
        return current;
    }

    private Mouton resolveMouton(Long id, Sexe sexeAttendu, String label) {
        if (id == null) return null;
        Mouton parent = moutonRepository.findById(id)
                .orElseThrow(() -> ResourceNotFoundException.of("Mouton " + label, id));
        // A pereId pointing at a female throws "Le père doit être de sexe MALE".
        if (parent.getSexe() != sexeAttendu) {
            throw new IllegalArgumentException("Le " + label + " doit être de sexe " + sexeAttendu);
        }
        return parent;
    }

    private Utilisateur currentUser() {
        Authentication auth =
                SecurityContextHolder.getContext().getAuthentication();
        if (auth == null || !auth.isAuthenticated()) return null;
        String email = auth.getName();
        // Spring Security's anonymous authentication reports itself as authenticated under the
        // name "anonymousUser", so it is filtered out here.
        if (email == null || "anonymousUser".equals(email)) return null;
        // An email with no matching user also yields null, so such a caller is treated like an
        // anonymous one: unfiltered lists and no ownership check.
        return utilisateurRepository.findByEmail(email).orElse(null);
    }

    private MoutonDto toDto(Mouton m) {
        // Parent and owner references are null-guarded, so missing links map to null id and name
        // fields.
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
                .reproducteur(m.getReproducteur())
                .pereId(m.getPere() != null ? m.getPere().getId() : null)
                .pereNom(m.getPere() != null ? m.getPere().getNom() : null)
                .mereId(m.getMere() != null ? m.getMere().getId() : null)
                .mereNom(m.getMere() != null ? m.getMere().getNom() : null)
                .eleveurId(m.getEleveur() != null ? m.getEleveur().getId() : null)
                .eleveurNom(m.getEleveur() != null ? m.getEleveur().getNom() : null)
                .build();
    }
}
