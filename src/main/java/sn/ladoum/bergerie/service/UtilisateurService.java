/*
 * Manages user accounts: it lists and looks them up, creates them with an encoded password,
 * toggles their active flag, edits them, replaces their logo file and deletes them along with that
 * file. Every public method loads or builds a Utilisateur entity through the repository, changes
 * it, saves it and returns the result through toDto, so callers get DTOs, never entities. Reads
 * run in read-only transactions. The other methods share the class-level transaction. updateMe and
 * uploadLogoByEmail find the user by email instead of id and then follow the same path.
 */
package sn.ladoum.bergerie.service;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

import sn.ladoum.bergerie.dto.ProfilUpdateDto;
import sn.ladoum.bergerie.dto.UtilisateurDto;
import sn.ladoum.bergerie.entity.Utilisateur;
import sn.ladoum.bergerie.entity.enums.Role;
import sn.ladoum.bergerie.exception.ResourceNotFoundException;
import sn.ladoum.bergerie.repository.UtilisateurRepository;
import sn.ladoum.bergerie.storage.FileStorageService;

@Service
@Transactional
@RequiredArgsConstructor
public class UtilisateurService {

    private final UtilisateurRepository utilisateurRepository;
    private final PasswordEncoder passwordEncoder;
    private final FileStorageService fileStorageService;

    // ===== lecture =====

    @Transactional(readOnly = true)
    public List<UtilisateurDto> findAll() {
        return utilisateurRepository.findAll().stream().map(this::toDto).toList();
    }

    @Transactional(readOnly = true)
    public List<UtilisateurDto> findEleveurs() {
        // Eleveur listings build a reduced DTO that leaves actif, logo, adresse and telephone
        // unset.
        return utilisateurRepository.findByRole(Role.ELEVEUR).stream()
                .map(u -> UtilisateurDto.builder()
                        .id(u.getId()).nom(u.getNom()).nomBergerie(u.getNomBergerie()).role(u.getRole()).email(u.getEmail())
                        .build())
                .toList();
    }

    @Transactional(readOnly = true)
    public UtilisateurDto findById(Long id) {
        return toDto(getEntity(id));
    }

    @Transactional(readOnly = true)
    public UtilisateurDto findByEmail(String email) {
        return toDto(utilisateurRepository.findByEmail(email)
                .orElseThrow(() -> new ResourceNotFoundException("Utilisateur non trouvé: " + email)));
    }

    // ===== création =====

    public UtilisateurDto create(UtilisateurDto dto) {
        // The duplicate check runs before the password is encoded, so a rejected request does no
        // hashing.
        if (utilisateurRepository.existsByEmail(dto.getEmail())) {
            throw new IllegalArgumentException("Un utilisateur existe déjà avec cet email");
        }
        // A null actif in the DTO defaults to true, so new accounts start active unless false is
        // sent explicitly.
        Utilisateur user = Utilisateur.builder()
                .nom(dto.getNom())
                .email(dto.getEmail())
                .motDePasse(passwordEncoder.encode(dto.getMotDePasse()))
                .role(dto.getRole())
                .actif(dto.getActif() != null ? dto.getActif() : true)
                .nomBergerie(dto.getNomBergerie())
                .logo(dto.getLogo())
                .adresse(dto.getAdresse())
                .telephone(dto.getTelephone())
                .build();
        return toDto(utilisateurRepository.save(user));
    }

    // ===== blocage / déblocage =====

    public UtilisateurDto bloquer(Long id) {
        // bloquer and debloquer only set actif; repeating either call leaves the same state and
        // still saves.
        Utilisateur user = getEntity(id);
        user.setActif(false);
        return toDto(utilisateurRepository.save(user));
    }

    public UtilisateurDto debloquer(Long id) {
        Utilisateur user = getEntity(id);
        user.setActif(true);
        return toDto(utilisateurRepository.save(user));
    }

    // ===== modification =====

    public UtilisateurDto update(Long id, UtilisateurDto dto) {
        // Every listed field is overwritten with the DTO value, nulls included, so a partial DTO
        // clears fields; actif is left untouched here.
        Utilisateur user = getEntity(id);
        user.setNom(dto.getNom());
        user.setEmail(dto.getEmail());
        user.setRole(dto.getRole());
        user.setNomBergerie(dto.getNomBergerie());
        user.setLogo(dto.getLogo());
        user.setAdresse(dto.getAdresse());
        user.setTelephone(dto.getTelephone());
        // A null or blank password keeps the existing hash; any other value is re-encoded with no
        // length check.
        if (dto.getMotDePasse() != null && !dto.getMotDePasse().isBlank()) {
            user.setMotDePasse(passwordEncoder.encode(dto.getMotDePasse()));
        }
        return toDto(utilisateurRepository.save(user));
    }

    // ===== logo =====

    public UtilisateurDto uploadLogo(Long id, MultipartFile file) {
        Utilisateur user = getEntity(id);
        // The new file is stored before the old one is removed, so a failing store leaves the
        // previous logo in place.
        String url = fileStorageService.store(file, "logos");
        if (user.getLogo() != null) {
            fileStorageService.delete(user.getLogo());
        }
        user.setLogo(url);
        return toDto(utilisateurRepository.save(user));
    }

    // ===== profil connecté =====

    public UtilisateurDto updateMe(String email, ProfilUpdateDto dto) {
        Utilisateur user = utilisateurRepository.findByEmail(email)
                .orElseThrow(() -> new ResourceNotFoundException("Utilisateur non trouvé: " + email));
        // A null telephone becomes the empty string. Input is trimmed before comparison, so stored
        // "771234567" against input " 771234567 " counts as unchanged and skips the lookup.
        String nouveauTelephone = dto.getTelephone() != null ? dto.getTelephone().trim() : "";
        if (!nouveauTelephone.equals(user.getTelephone())) {
            // The lookup only runs for a changed number, so the user's own number never counts as
            // taken.
            if (utilisateurRepository.existsByTelephone(nouveauTelephone)) {
                throw new IllegalArgumentException("Un utilisateur existe déjà avec ce téléphone.");
            }
            user.setTelephone(nouveauTelephone);
        }
        user.setNom(dto.getNom());
        user.setNomBergerie(dto.getNomBergerie());
        user.setAdresse(dto.getAdresse());
        if (dto.getMotDePasse() != null && !dto.getMotDePasse().isBlank()) {
            // The length rule applies only to non-blank passwords: "abc12" (5 characters) is
            // rejected, while a blank value keeps the current password.
            if (dto.getMotDePasse().length() < 6) {
                throw new IllegalArgumentException("Le mot de passe doit contenir au moins 6 caractères.");
            }
            user.setMotDePasse(passwordEncoder.encode(dto.getMotDePasse()));
        }
        return toDto(utilisateurRepository.save(user));
    }

    public UtilisateurDto uploadLogoByEmail(String email,
                                            MultipartFile file) {
        Utilisateur user = utilisateurRepository.findByEmail(email)
                .orElseThrow(() -> new ResourceNotFoundException("Utilisateur non trouvé: " + email));
        // Delegates by id so the logo replacement logic lives in uploadLogo alone.
        return uploadLogo(user.getId(), file);
    }

    // ===== suppression =====

    public void delete(Long id) {
        Utilisateur user = getEntity(id);
        // A user without a logo skips the storage call entirely.
        if (user.getLogo() != null) {
            fileStorageService.delete(user.getLogo());
        }
        utilisateurRepository.delete(user);
    }

    /**
     * Shared lookup for every id-based method, throwing ResourceNotFoundException for an unknown
     * id.
     */
    private Utilisateur getEntity(Long id) {
        return utilisateurRepository.findById(id)
                .orElseThrow(() -> ResourceNotFoundException.of("Utilisateur", id));
    }

    /**
     * Copies every field except motDePasse, so the password hash is never returned.
     */
    private UtilisateurDto toDto(Utilisateur u) {
        return UtilisateurDto.builder()
                .id(u.getId())
                .nom(u.getNom())
                .email(u.getEmail())
                .role(u.getRole())
                .actif(u.getActif())
                .nomBergerie(u.getNomBergerie())
                .logo(u.getLogo())
                .adresse(u.getAdresse())
                .telephone(u.getTelephone())
                .build();
    }
}
