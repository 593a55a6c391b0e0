package com.garralin.cloudquery.util;

import org.springframework.stereotype.Service;

/**
 * Stand-in for the maker's TimeService bean (not served by any registry). MainService autowires
 * it and calls nothing on it, so it has no members.
 */
@Service
public class TimeService {
}
