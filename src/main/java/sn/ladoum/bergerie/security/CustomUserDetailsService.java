/*
 * Turns a stored user into the Spring Security principal checked at login. The email becomes the
 * username, the stored password is passed through unchanged, and the role becomes one granted
 * authority.
 */
package sn.ladoum.bergerie.security;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

import sn.ladoum.bergerie.entity.Utilisateur;
import sn.ladoum.bergerie.repository.UtilisateurRepository;

@Service
@RequiredArgsConstructor
public class CustomUserDetailsService implements UserDetailsService {

    private final UtilisateurRepository utilisateurRepository;

    @Override
    public UserDetails loadUserByUsername(String email) throws UsernameNotFoundException {
        // An unknown email raises UsernameNotFoundException, and Spring Security treats it as a
        // failed authentication.
        Utilisateur user = utilisateurRepository.findByEmail(email)
                .orElseThrow(() -> new UsernameNotFoundException("Utilisateur non trouvé: " + email));

        // A null actif flag counts as inactive, so the account is built disabled and login is
        // refused.
        boolean actif = Boolean.TRUE.equals(user.getActif());
        // The role name gets the ROLE_ prefix, so role ADMIN becomes ROLE_ADMIN, which is what
        // hasRole("ADMIN") checks for.
        return new User(
                user.getEmail(),
                user.getMotDePasse(),
                actif,                       // enabled
                true,                        // accountNonExpired
                true,                        // credentialsNonExpired
                true,                        // accountNonLocked
                List.of(new SimpleGrantedAuthority("ROLE_" + user.getRole().name()))
        );
    }
}
