package sn.ladoum.bergerie.auth.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import sn.ladoum.bergerie.entity.enums.Role;

/** Réponse de connexion / inscription (token null tant que le compte n'est pas validé). */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AuthResponse {
    private String token;
    private String email;
    private String nom;
    private Role role;
}
