/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.api.i18n;

import org.springframework.stereotype.Service;

@Service
public class I18nService {
}
