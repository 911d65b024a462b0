/*
 * Builds the single security filter chain for a stateless API: CSRF off, no HTTP session, and a
 * JWT filter that sets the authenticated user before authorization runs. Auth, public, error and
 * stored-file paths, plus four read-only GET pages about sheep, are open to all; every other
 * request needs authentication. It also exposes the BCrypt PasswordEncoder used to hash and check
 * passwords.
 */
package sn.ladoum.bergerie.security;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * Sécurité : API sans état authentifiée par JWT, @PreAuthorize actif sur les contrôleurs.
 * Ouverts à tous : inscription/connexion, /public, fichiers stockés et fiches publiques des moutons.
 */
@Configuration
@EnableMethodSecurity
@RequiredArgsConstructor
public class SecurityConfig {

    private final JwtService jwtService;
    private final CustomUserDetailsService userDetailsService;

    @Value("${app.storage.public-base-url}")
    private String publicBaseUrl;

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        // CSRF protection is off since requests carry a bearer token rather than a session cookie,
        // and STATELESS keeps any HttpSession from being created.
        http.csrf(AbstractHttpConfigurer::disable)
                .sessionManagement(s -> s.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .authorizeHttpRequests(auth -> auth
                        .requestMatchers("/auth/**", "/public/**", "/error", publicBaseUrl + "/**").permitAll()
                        .requestMatchers(HttpMethod.GET,
                                "/moutons/*/public-info", "/moutons/*/qrcode",
                                "/lignee/*/public", "/transferts/historique/*/public").permitAll()
                        .anyRequest().authenticated())
                .exceptionHandling(e -> e.authenticationEntryPoint(new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED)))
                .addFilterBefore(new JwtAuthenticationFilter(jwtService, userDetailsService),
                        UsernamePasswordAuthenticationFilter.class);
        return http.build();
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }
}
