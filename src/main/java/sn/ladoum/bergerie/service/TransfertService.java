package sn.ladoum.bergerie.service;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import sn.ladoum.bergerie.dto.TransfertDto;
import sn.ladoum.bergerie.entity.Mouton;
import sn.ladoum.bergerie.entity.Transfert;
import sn.ladoum.bergerie.entity.Utilisateur;
import sn.ladoum.bergerie.entity.enums.Role;
import sn.ladoum.bergerie.entity.enums.StatutTransfert;
import sn.ladoum.bergerie.exception.ResourceNotFoundException;
import sn.ladoum.bergerie.repository.MoutonRepository;
import sn.ladoum.bergerie.repository.TransfertRepository;
import sn.ladoum.bergerie.repository.UtilisateurRepository;

/**
 * Service des transferts inter-bergeries.
 * Workflow : un éleveur initie un transfert pour un de ses moutons vers une autre
 * bergerie ; le destinataire peut accepter (réalise le transfert) ou refuser.
 * L'éleveur source peut annuler tant que la demande est en attente.
 */
@Service
@RequiredArgsConstructor
@Transactional
public class TransfertService {

    private final TransfertRepository transfertRepository;
    private final MoutonRepository moutonRepository;
    private final UtilisateurRepository utilisateurRepository;

    @Transactional(readOnly = true)
    public List<TransfertDto> mesTransferts() {
        // This loads every transfer and filters in memory. ADMIN sees all; others see those where
        // they are source or destination.
        Utilisateur me = currentUserOrThrow();
        return transfertRepository.findAll().stream()
                .filter(t -> me.getRole() == Role.ADMIN
                        || (t.getSource() != null && me.getId().equals(t.getSource().getId()))
                        || (t.getDestination() != null && me.getId().equals(t.getDestination().getId())))
                .map(this::toDto)
                .toList();
    }

    @Transactional(readOnly = true)
    public List<TransfertDto> entrants() {
        Utilisateur me = currentUserOrThrow();
        // Only EN_ATTENTE requests addressed to the user are listed. sortants below returns every
        // status.
        return transfertRepository
                .findByDestinationIdAndStatut(me.getId(), StatutTransfert.EN_ATTENTE)
                .stream().map(this::toDto).toList();
    }

    @Transactional(readOnly = true)
    public List<TransfertDto> sortants() {
        Utilisateur me = currentUserOrThrow();
        return transfertRepository.findBySourceId(me.getId()).stream().map(this::toDto).toList();
    }

    /**
     * Historique public des transferts d'un mouton, sans contrôle d'accès.
     */
    @Transactional(readOnly = true)
    public List<TransfertDto> historiquePublic(Long moutonId) {
        // This lookup only turns an unknown id into a not-found error instead of an empty list. No
        // access check is made.
        moutonRepository.findById(moutonId)
                .orElseThrow(() -> ResourceNotFoundException.of("Mouton", moutonId));
        return transfertRepository.findByMoutonIdOrderByDateDemandeDesc(moutonId)
                .stream().map(this::toDto).toList();
    }

    /**
     * Historique complet d'un mouton (toutes les bergeries où il est passé).
     * Limité aux admins, au propriétaire actuel ou aux bergeries source/destination
     * d'au moins un transfert du mouton.
     */
    @Transactional(readOnly = true)
    public List<TransfertDto> historiqueDuMouton(Long moutonId) {
        Mouton m = moutonRepository.findById(moutonId)
                .orElseThrow(() -> ResourceNotFoundException.of("Mouton", moutonId));
        Utilisateur me = currentUserOrThrow();
        // ADMIN bypasses the check. Anyone else needs to be the current owner, or the source or
        // destination of any past transfer. A former owner keeps access after giving the sheep
        // away.
        if (me.getRole() != Role.ADMIN) {
            // Autorise si je suis l'éleveur actuel ou si j'apparais à un moment dans l'historique
            boolean autorise = (m.getEleveur() != null && me.getId().equals(m.getEleveur().getId()))
                    || transfertRepository.findByMoutonIdOrderByDateDemandeDesc(moutonId).stream()
                            .anyMatch(t -> me.getId().equals(t.getSource().getId())
                                    || me.getId().equals(t.getDestination().getId()));
            if (!autorise) {
                throw new AccessDeniedException("Vous n'avez pas accès à cet historique.");
            }
        }
        return transfertRepository.findByMoutonIdOrderByDateDemandeDesc(moutonId)
                .stream().map(this::toDto).toList();
    }

    public TransfertDto initier(TransfertDto dto) {
        Utilisateur me = currentUserOrThrow();
        // Verrou sur le mouton : deux demandes simultanées ne passent pas toutes deux le contrôle d'attente
        Mouton m = moutonRepository.findWithLockById(dto.getMoutonId())
                .orElseThrow(() -> ResourceNotFoundException.of("Mouton", dto.getMoutonId()));

        // A sheep without an owner cannot be transferred, even by an ADMIN.
        if (m.getEleveur() == null) {
            throw new IllegalStateException("Ce mouton n'a pas de propriétaire.");
        }
        // An ADMIN may start a transfer for any sheep. The source is still the current owner, not
        // the ADMIN.
        if (me.getRole() != Role.ADMIN && !me.getId().equals(m.getEleveur().getId())) {
            throw new AccessDeniedException("Vous n'êtes pas propriétaire de ce mouton.");
        }

        Utilisateur destination = utilisateurRepository.findById(dto.getDestinationId())
                .orElseThrow(() -> ResourceNotFoundException.of("Utilisateur", dto.getDestinationId()));
        // Transferring to the current owner is refused.
        if (destination.getId().equals(m.getEleveur().getId())) {
            throw new IllegalArgumentException("La destination est déjà le propriétaire actuel.");
        }

        // At most one EN_ATTENTE transfer per sheep. The lock taken above keeps this check from
        // passing twice at once.
        Optional<Transfert> enAttente = transfertRepository
                .findFirstByMoutonIdAndStatutOrderByDateDemandeDesc(m.getId(), StatutTransfert.EN_ATTENTE);
        if (enAttente.isPresent()) {
            throw new IllegalStateException("Un transfert est déjà en attente pour ce mouton.");
        }

        Transfert t = Transfert.builder()
                .mouton(m)
                .source(m.getEleveur())
                .destination(destination)
                .dateDemande(LocalDateTime.now())
                .statut(StatutTransfert.EN_ATTENTE)
                .note(dto.getNote())
                .build();
        return toDto(transfertRepository.save(t));
    }

    public TransfertDto accepter(Long id) {
        Utilisateur me = currentUserOrThrow();
        Transfert t = getEntity(id);
        // The permission check runs before the status check, so a non-destination user gets access
        // denied even on a closed transfer.
        if (me.getRole() != Role.ADMIN && !me.getId().equals(t.getDestination().getId())) {
            throw new AccessDeniedException("Seule la bergerie de destination peut accepter ce transfert.");
        }
        if (t.getStatut() != StatutTransfert.EN_ATTENTE) {
            throw new IllegalStateException("Ce transfert n'est plus en attente.");
        }
        // Le mouton passe à la bergerie de destination
        Mouton m = t.getMouton();
        // Ownership moves to the destination. Both saves share the class transaction, so an
        // exception rolls back both.
        m.setEleveur(t.getDestination());
        moutonRepository.save(m);

        t.setStatut(StatutTransfert.ACCEPTE);
        t.setDateReponse(LocalDateTime.now());
        return toDto(transfertRepository.save(t));
    }

    public TransfertDto refuser(Long id, String motif) {
        Utilisateur me = currentUserOrThrow();
        Transfert t = getEntity(id);
        if (me.getRole() != Role.ADMIN && !me.getId().equals(t.getDestination().getId())) {
            throw new AccessDeniedException("Seule la bergerie de destination peut refuser ce transfert.");
        }
        if (t.getStatut() != StatutTransfert.EN_ATTENTE) {
            throw new IllegalStateException("Ce transfert n'est plus en attente.");
        }
        t.setStatut(StatutTransfert.REFUSE);
        t.setDateReponse(LocalDateTime.now());
        // The reason is stored as given, null included.
        t.setMotifRefus(motif);
        return toDto(transfertRepository.save(t));
    }

    public TransfertDto annuler(Long id) {
        Utilisateur me = currentUserOrThrow();
        Transfert t = getEntity(id);
        // Only the source or an ADMIN may cancel. The destination uses refuser instead.
        if (me.getRole() != Role.ADMIN && !me.getId().equals(t.getSource().getId())) {
            throw new AccessDeniedException("Seule la bergerie d'origine peut annuler ce transfert.");
        }
        if (t.getStatut() != StatutTransfert.EN_ATTENTE) {
            throw new IllegalStateException("Ce transfert n'est plus en attente.");
        }
        t.setStatut(StatutTransfert.ANNULE);
        t.setDateReponse(LocalDateTime.now());
        return toDto(transfertRepository.save(t));
    }

    // ===== Helpers =====

    private Transfert getEntity(Long id) {
        return transfertRepository.findById(id)
                .orElseThrow(() -> ResourceNotFoundException.of("Transfert", id));
    }

    private Utilisateur currentUserOrThrow() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // Unlike SaillieService, a missing or unknown user always fails here, so every method
        // requires a known user.
        if (auth == null || !auth.isAuthenticated()) {
            throw new AccessDeniedException("Authentification requise.");
        }
        String email = auth.getName();
        return utilisateurRepository.findByEmail(email)
                .orElseThrow(() -> new AccessDeniedException("Utilisateur introuvable."));
    }

    private TransfertDto toDto(Transfert t) {
        // Every relation is null-checked, so a transfer missing its sheep, source or destination
        // still converts.
        return TransfertDto.builder()
                .id(t.getId())
                .moutonId(t.getMouton() != null ? t.getMouton().getId() : null)
                .moutonNom(t.getMouton() != null ? t.getMouton().getNom() : null)
                .moutonPhoto(t.getMouton() != null ? t.getMouton().getPhoto() : null)
                .sourceId(t.getSource() != null ? t.getSource().getId() : null)
                .sourceNom(t.getSource() != null ? t.getSource().getNom() : null)
                .sourceBergerie(t.getSource() != null ? t.getSource().getNomBergerie() : null)
                .destinationId(t.getDestination() != null ? t.getDestination().getId() : null)
                .destinationNom(t.getDestination() != null ? t.getDestination().getNom() : null)
                .destinationBergerie(t.getDestination() != null ? t.getDestination().getNomBergerie() : null)
                .dateDemande(t.getDateDemande())
                .dateReponse(t.getDateReponse())
                .statut(t.getStatut())
                .note(t.getNote())
                .motifRefus(t.getMotifRefus())
                .build();
    }
}
