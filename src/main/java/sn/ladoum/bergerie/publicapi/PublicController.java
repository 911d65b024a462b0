/*
 * Serves GET /public/admins, listing contact details of users whose role is ADMIN and whose actif
 * flag is true, each mapped to an AdminContactDto. The lookup, filtering and mapping all run
 * inside one read-only transaction.
 */
package sn.ladoum.bergerie.publicapi;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import sn.ladoum.bergerie.dto.AdminContactDto;
import sn.ladoum.bergerie.entity.enums.Role;
import sn.ladoum.bergerie.repository.UtilisateurRepository;

/**
 * Endpoints ouverts : coordonnées des administrateurs actifs.
 */
@RestController
@RequestMapping("/public")
@RequiredArgsConstructor
public class PublicController {

    private final UtilisateurRepository utilisateurRepository;

    @GetMapping("/admins")
    @Transactional(readOnly = true)
    public List<AdminContactDto> admins() {
        // Boolean.TRUE.equals keeps only users whose actif is exactly true, so a null flag is
        // excluded rather than failing on unboxing. User fields not copied into the builder, such
        // as the role, never reach the response.
        return utilisateurRepository.findByRole(Role.ADMIN).stream()
                .filter(u -> Boolean.TRUE.equals(u.getActif()))
                .map(u -> AdminContactDto.builder()
                        .nom(u.getNom())
                        .email(u.getEmail())
                        .telephone(u.getTelephone())
                        .adresse(u.getAdresse())
                        .nomBergerie(u.getNomBergerie())
                        .build())
                .toList();
    }
}
