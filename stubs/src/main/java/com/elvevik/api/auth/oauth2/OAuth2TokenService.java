/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.api.auth.oauth2;

import com.elvevik.api.user.User;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

/** Accepts only bearer tokens that it issued itself. */
@Service
public class OAuth2TokenService {
	private final Map<String, OAuth2Token> tokens = new ConcurrentHashMap<>();

	public String issue(User owner, String scope) {
		var bytes = new byte[24];
		new SecureRandom().nextBytes(bytes);
		var token = HexFormat.of().formatHex(bytes);
		tokens.put(token, new OAuth2Token(token, owner, scope));
		return token;
	}

	public OAuth2Token authenticateRequest(HttpServletRequest request, HttpServletResponse response, String authorization, OAuth2Scope scope) throws ResponseEntityException {
		var tkn = authorization != null && authorization.startsWith("Bearer ") ? tokens.get(authorization.substring(7).trim()) : null;
		if(tkn == null || !tkn.scope().equals(scope.getId())) {
			response.addHeader("WWW-Authenticate", "Bearer error=\"invalid_token\"");
			throw new ResponseEntityException(new ResponseEntity<>(new OAuth2ErrorResponse("invalid_token", "The access token is not valid."), HttpStatus.UNAUTHORIZED));
		}
		return tkn;
	}
}
