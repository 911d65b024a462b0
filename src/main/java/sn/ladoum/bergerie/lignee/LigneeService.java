package sn.ladoum.bergerie.lignee;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import sn.ladoum.bergerie.entity.Mouton;
import sn.ladoum.bergerie.exception.ResourceNotFoundException;
import sn.ladoum.bergerie.repository.MoutonRepository;
import sn.ladoum.bergerie.service.MoutonService;

/**
 * Construction de l'arbre généalogique à partir des liens père / mère.
 * <p>
 * La profondeur demandée est ramenée entre 1 et {@link #PROFONDEUR_MAX}.</p>
 */
@Service
@RequiredArgsConstructor
@Transactional(readOnly = true)
public class LigneeService {

    /** Profondeur maximale autorisée. */
    private static final int PROFONDEUR_MAX = 10;

    private final MoutonRepository moutonRepository;
    private final MoutonService moutonService;

    /** Arbre privé : contrôle d'accès via {@link MoutonService#checkAccess(Mouton)}. */
    public ArbreGenealogiqueDto arbre(Long moutonId, int profondeur) {
        Mouton m = moutonRepository.findById(moutonId)
                .orElseThrow(() -> ResourceNotFoundException.of("Mouton", moutonId));
        moutonService.checkAccess(m);
        int p = Math.min(Math.max(profondeur, 1), PROFONDEUR_MAX);
        return build(m, p);
    }

    /** Arbre public : pas de contrôle d'accès — voir {@link LigneeController#arbrePublic}. */
    public ArbreGenealogiqueDto arbrePublic(Long moutonId, int profondeur) {
        Mouton m = moutonRepository.findById(moutonId)
                .orElseThrow(() -> ResourceNotFoundException.of("Mouton", moutonId));
        int p = Math.min(Math.max(profondeur, 1), PROFONDEUR_MAX);
        return build(m, p);
    }

    private ArbreGenealogiqueDto build(Mouton m, int profondeurRestante) {
        if (m == null) return null;
        ArbreGenealogiqueDto.ArbreGenealogiqueDtoBuilder b = ArbreGenealogiqueDto.builder()
                .id(m.getId())
                .nom(m.getNom())
                .sexe(m.getSexe())
                .dateNaissance(m.getDateNaissance())
                .photo(m.getPhoto());
        if (profondeurRestante > 0) {
            // pere/mere peuvent être null – build renvoie alors null
            b.pere(build(m.getPere(), profondeurRestante - 1));
            b.mere(build(m.getMere(), profondeurRestante - 1));
        }
        return b.build();
    }
}
