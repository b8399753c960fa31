/*
 * Decides whether clangd log lines and JSON-RPC traffic are hidden, using filters parsed from the
 * settings text or, when set, from a system property that overrides the settings. The parsed
 * filters are rebuilt whenever the settings change and swapped in through one volatile field, and
 * each check reads that field once. When a request is blocked by method name, its id is remembered
 * so the matching reply is blocked too. Those ids are dropped when the server fails or shuts down,
 * or all at once when more than 4096 are stored.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerListener;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettingsListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class ClangMessagesFilterImpl implements ClangMessagesFilter, ClangServerListener {
  /**
   * Read once when the class loads; when not blank it wins over the settings, and its ';'
   * separators become newlines so it is parsed in the same line format.
   */
  private static final @NotNull String USER_COMMUNICATION_FILTERS = System
    .getProperty("clion.clangd.communication.filters", "");

  /**
   * NOTICE: Properly configured JSON-RPC NotificationMessage has "method" field,
   * but may have 0 or more optional fields.
   */
  private final @NotNull Pattern myNotificationPattern =
    Pattern.compile("\\{\\s*\"jsonrpc\": \"2\\.0\",\\s*\"method\": \"(?<method>.*?)\"");

  /**
   * NOTICE: Properly configured JSON-RPC RequestMessage has "method" field,
   * but may have 0 or more optional fields.
   */
  private final @NotNull Pattern myRequestPattern =
    Pattern.compile("\\{\\s*\"jsonrpc\": \"2\\.0\",\\s*\"id\": \"(?<id>[0-9]+)\",\\s*\"method\": \"(?<method>.*?)\"");

  /**
   * NOTICE: Properly configured JSON-RPC ResponseMessage has "id" and "result"/"error" fields,
   * but may have 0 or more optional fields.
   */
  private final @NotNull Pattern myReplyPattern =
    Pattern.compile("\\{\\s*\"jsonrpc\": \"2\\.0\",\\s*\"id\": \"(?<id>[0-9]+)\",\\s*\"(result|error)\":");

  /**
   * Replaced as a whole by the settings listener; each check copies it to a local so one call sees
   * one consistent list and set.
   */
  private volatile @NotNull Filters myFilters;
  /**
   * Ids of blocked requests whose replies are still expected; the synchronized wrapper keeps add,
   * remove and clear consistent across calls on different threads.
   */
  private final @NotNull Set<String> myRequests = Collections.synchronizedSet(new HashSet<>());

  public ClangMessagesFilterImpl(@NotNull ClangDaemonContext ctx) {
    myFilters = createFilters(
      USER_COMMUNICATION_FILTERS.isBlank() ? ctx.getSettings().getClangdMessagesFilters() : USER_COMMUNICATION_FILTERS.replaceAll(";", "\n"));

    ctx.getMessageBus().connect().subscribe(ClangdSettingsListener.TOPIC, new ClangdSettingsListener() {
      @Override
      public void onClangdMessagesFiltersChanged(String value) {
        // A null value becomes the empty string, which yields no patterns and no methods.
        myFilters = createFilters(USER_COMMUNICATION_FILTERS.isBlank() ? StringUtil.notNullize(value) : USER_COMMUNICATION_FILTERS.replaceAll(";", "\n"));
      }
    });
    ctx.getMessageBus().connect().subscribe(ClangServerListener.TOPIC, this);
  }

  @Override
  public boolean matchesBlockedError(@NotNull @NonNls String message) {
    Filters filters = myFilters;

    // find() matches anywhere in the message, so a pattern such as "Preamble" blocks any line
    // containing that word.
    for (Pattern filter : filters.errorPatterns) {
      if (filter.matcher(message).find()) {
        return true;
      }
    }

    return false;
  }

  @Override
  public boolean matchesBlockedCommunication(@NotNull @NonNls String message) {
    Filters filters = myFilters;

    // With no blocked methods nothing can match, so the regex work is skipped.
    if (filters.methods.isEmpty()) {
      return false;
    }

    // Requests are tested first; a request whose method is not blocked returns false without
    // trying the reply or notification patterns.
    final Matcher requestMatcher = myRequestPattern.matcher(message);
    if (requestMatcher.find()) {
      final String method = requestMatcher.group("method");
      final String id = requestMatcher.group("id");

      if (filters.methods.contains(method)) {
        // NOTICE: This limit is needed to not store silently dropped requests for a long time.
        if (myRequests.size() > 4096) {
          myRequests.clear();
        }
        myRequests.add(id);

        return true;
      }
      // NOTICE: If a request method is filtered,
      // its reply must be filtered too, so the request ids are remembered.
    }
    else {
      final Matcher replyMatcher = myReplyPattern.matcher(message);
      if (replyMatcher.find()) {
        final String id = replyMatcher.group("id");
        // remove returns true only for a remembered id and forgets it, so a request "7" blocks
        // exactly one reply "7" and any later reply "7" passes.
        return myRequests.remove(id);
      }

      final Matcher notificationMatcher = myNotificationPattern.matcher(message);
      if (notificationMatcher.find()) {
        final String method = notificationMatcher.group("method");
        // Notifications carry no id, so they are matched only by exact method name.
        return filters.methods.contains(method);
      }
    }

    return false;
  }

  /**
   * Lines are split on '\n' only; "clion-method:" must start the line, its trimmed rest is a
   * method name, blank lines are skipped, and any other line is compiled as a regex. For example,
   * "clion-method: $/progress\nwarning:.*" yields methods {"$/progress"} and one pattern.
   */
  private static @NotNull Filters createFilters(@NotNull String filters) {
    List<Pattern> compiledFilters = new ArrayList<>();
    Set<String> methods = new HashSet<>();
    if (!StringUtil.isEmptyOrSpaces(filters)) {
      for (String line : filters.split("\n")) {
        if (line.startsWith("clion-method:")) {
          String method = line.substring("clion-method:".length()).trim();
          if (!method.isEmpty()) {
            methods.add(method);
          }
        }
        else if (!StringUtil.isEmptyOrSpaces(line)) {
          compiledFilters.add(Pattern.compile(line));
        }
      }
    }
    return new Filters(compiledFilters, methods);
  }

  @Override
  public void onServerFailure() {
    // The remembered ids belong to the server session that ended, so they are dropped.
    myRequests.clear();
  }

  @Override
  public void onServerShutDown() {
    myRequests.clear();
  }

  /**
   * Holds the patterns and methods together so that both are swapped as one unit.
   */
  private static final class Filters {
    final @NotNull List<@NotNull Pattern> errorPatterns;
    final @NotNull Set<@NotNull String> methods;

    private Filters(@NotNull List<@NotNull Pattern> patterns,
                    @NotNull Set<@NotNull String> methods) {
      this.errorPatterns = patterns;
      this.methods = methods;
    }
  }
}
