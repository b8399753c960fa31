/*
 * Produces log text for protobuf messages bound for the LLDB backend, masking environment variable
 * values that look sensitive in launch requests. maskMessage tests for the two launch request
 * types, otherwise unwraps CompositeRequest layers through unpackComposite and tests the result
 * again. A match is rebuilt with its command line environment masked and printed from builders, so
 * the message passed in is left as it was.
 */
package com.jetbrains.cidr.execution.ipcUtils;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.jetbrains.cidr.execution.debugger.backend.lldb.auto_generated.Model;
import com.jetbrains.cidr.execution.debugger.backend.lldb.auto_generated.Protocol;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public final class ProtobufUtils {
    private final static String[] SENSITIVE_KEYWORDS = {"token", "password", "secret", "key", "jwt"};

    /**
     * Each keyword must be bounded by a word boundary or an underscore on both sides, so "API_KEY"
     * matches while "KEYBOARD" and "MONKEY" do not. The underscore alternative is needed because
     * "_" is a word character, so no word boundary lies between "_" and "K".
     */
    private static final Pattern SENSITIVE_DATA_PATTERN =
            Pattern.compile("(\\b|_)("
                            + String.join("|", SENSITIVE_KEYWORDS)
                            + ")(\\b|_)",
                    Pattern.CASE_INSENSITIVE);


    /**
     * Anchored to the whole value: exactly three dot-separated runs of letters, digits, hyphens or
     * underscores, such as "aaa.bbb.ccc".
     */
    private static final Pattern JWT_PATTERN =
            Pattern.compile("^[A-Za-z0-9-_]+\\.[A-Za-z0-9-_]+\\.[A-Za-z0-9-_]+$",
                    Pattern.CASE_INSENSITIVE);


    @NotNull
    public static Message unpackComposite(@NotNull Message compositeResponse, @NotNull Function<Message, Boolean> decomposeFilter) {
        // the fact that there is one message packed in the other
        // is implementation detail which we'd like to hide from consumers
        // so we unpack it recursively

        if (!decomposeFilter.apply(compositeResponse)) {
            // The filter ends the recursion, and the first message it rejects is returned as is.
            return compositeResponse;
        }

        Map<Descriptors.FieldDescriptor, Object> allFields = compositeResponse.getAllFields();
        Collection<Object> values = allFields.values();
        // The check runs only with assertions enabled. Without it, the first field in iteration
        // order is taken; with no fields set, next() throws, and a non-message field value fails
        // the cast.
        assert (values.size() == 1) : "More than 1 message packed in one composite message";

        Message message = ((Message) values.iterator().next());
        // For example, a CompositeRequest wrapping a Launch_Req returns the Launch_Req.
        return unpackComposite(message, decomposeFilter);
    }

    @NotNull
    public static String maskMessage(@NotNull Message message) {
        if (message instanceof Protocol.Launch_Req launchMsg) {
            return maskMessage(launchMsg);
        } else if (message instanceof Protocol.RemoteLaunch_Req remoteLaunchMsg) {
            return maskMessage(remoteLaunchMsg);
        } else {
            // Only CompositeRequest layers are unwrapped, so other wrapper types fall through to
            // plain toString.
            Message decomposed = ProtobufUtils.unpackComposite(message, msg ->
                    msg instanceof Protocol.CompositeRequest);
            // remove sensitive data from commandLine.env field
            if (decomposed instanceof Protocol.Launch_Req launchMsg) {
                return maskMessage(launchMsg);
            } else if (decomposed instanceof Protocol.RemoteLaunch_Req remoteLaunchMsg) {
                return maskMessage(remoteLaunchMsg);
            }
        }
        // When no launch request is found, the original message is printed, not the unwrapped one.
        return message.toString();
    }

    private static String maskMessage(Protocol.Launch_Req launchMsg) {
        Protocol.Launch_Req.Builder clonedMsg =
                launchMsg.toBuilder();
        Model.CommandLine clonedCmdLine =
                clonedMsg.getCommandLine();

        Model.CommandLine.Builder maskedCmdLine = maskCommandLine(clonedCmdLine);
        // The masked environment is written back onto the copy before it is printed.
        clonedMsg.setCommandLine(maskedCmdLine);

        return clonedMsg.toString();
    }

    private static String maskMessage(Protocol.RemoteLaunch_Req remoteLaunchMsg) {
        Protocol.RemoteLaunch_Req.Builder clonedMsg =
                remoteLaunchMsg.toBuilder();
        Model.CommandLine clonedCmdLine =
                clonedMsg.getCommandLine();

        Model.CommandLine.Builder maskedCmdLine = maskCommandLine(clonedCmdLine);
        clonedMsg.setCommandLine(maskedCmdLine);

        return clonedMsg.toString();
    }

    @NotNull
    private static Model.CommandLine.Builder maskCommandLine(Model.CommandLine clonedCmdLine) {
        List<Model.EnvParam> envList = clonedCmdLine.getEnvList();
        // The environment is cleared and re-added one entry at a time, which keeps the original
        // order.
        Model.CommandLine.Builder maskedCmdLine = clonedCmdLine
                .toBuilder()
                .clearEnv();
        for (Model.EnvParam envParam : envList) {
            if (hasSensitiveData(envParam.toBuilder())) {
                // Only the value is replaced; the name stays visible in the log.
                maskedCmdLine.addEnv(envParam.toBuilder().setValue("[REDACTED]"));
            } else {
                maskedCmdLine.addEnv(envParam.toBuilder());
            }
        }
        return maskedCmdLine;
    }

    private static boolean hasSensitiveData(Model.EnvParam.Builder env) {
        // Check if the value is not empty (avoid processing empty values)
        if (env.getValue().isEmpty()) {
            // Empty values are never masked, even when the name is sensitive.
            return false;
        }

        // Check if the name or value contains sensitive keywords
        if (SENSITIVE_DATA_PATTERN.matcher(env.getName()).find()) {
            return true;
        }
        // The value is scanned too, so "--password=x" matches, because "-" and "=" form word
        // boundaries.
        if (SENSITIVE_DATA_PATTERN.matcher(env.getValue()).find()) {
            return true;
        }

        // Finally check if the value looks like a JWT token
        return JWT_PATTERN.matcher(env.getValue()).find();
    }
}
