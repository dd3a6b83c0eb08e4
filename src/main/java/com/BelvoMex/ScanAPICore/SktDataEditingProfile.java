/*
 * Holds one data-editing profile: its trigger conditions and its template, compiled by parse into
 * a list of SktOperation objects. parse strips the leading "{}" and then alternates between
 * literal text and "{Name(args)}" calls. It looks each name up in m_Dictionary and parses each
 * argument recursively into its own operation list. edit checks the triggers against a scan,
 * stores the scan's text in m_OriginalDecodedData for the DecodedData operations, and replaces the
 * text with the evaluated template. A profile with no operations leaves every scan as it is.
 */
package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

import java.util.ArrayList;

/**
 * A data-editing profile: a template that rewrites the decoded data, applied only when the data
 * meets every trigger that is set.
 */
public class SktDataEditingProfile {
    /**
     * Holds every operation name the template syntax accepts; a name not added here makes parse
     * fail with NOT_FOUND.
     */
    private final SktOperationDictionary m_Dictionary = new SktOperationDictionary();
    private final ArrayList<SktOperation> m_Operations = new ArrayList<SktOperation>();
    private final ArrayList<Integer> m_TriggerSymbologies = new ArrayList<Integer>();
    private String m_TriggerStartsWith;
    private String m_TriggerEndsWith;
    private String m_TriggerContains;
    private int m_TriggerMinimumSize;
    private int m_TriggerMaximumSize;
    /**
     * Set by edit just before evaluation and read by the DecodedData operations during it.
     */
    private String m_OriginalDecodedData;

    public SktDataEditingProfile() {
        m_Dictionary.initialize();
        m_Dictionary.add("MakeLowerCase", new SktOperationFactoryMakeLowerCase());
        m_Dictionary.add("DecodedData", new SktOperationFactoryDecodedData());
        m_Dictionary.add("DecodedDataWithoutTrailer", new SktOperationFactoryDecodedDataWithoutTrailer());
        m_Dictionary.add("EscapeCharacter", new SktOperationFactoryEscapeCharacter());
        m_Dictionary.add("InsertBeforeIndex", new SktOperationFactoryInsertBeforeIndex());
        m_Dictionary.add("TruncateFromBeginning", new SktOperationFactoryTruncateFromBeginning());
        m_Dictionary.add("FindFirstFromIndex", new SktOperationFactoryFindFirstFromIndex());
    }

    /** Replaces the operations with those of the template: "{}" and then at least one character. */
    public long parse(String template) {
        if (template == null || template.length() <= 2)
            return SktScanErrors.INVALID_PARAMETER;
        if (template.charAt(0) != '{')
            return SktScanErrors.INVALID_FORMAT;
        // For "{}ab{MakeLowerCase({DecodedData()})}", Extract returns the empty header and leaves
        // "{}ab{...}". Remove then drops that "{}", leaving "ab{MakeLowerCase({DecodedData()})}"
        // for parseExpression.
        SktParsingString string = new SktParsingString(template);
        SktParsingString header = string.Extract('{', '}');
        if (header == null)
            return SktScanErrors.UNCLOSED_DELIMITER;
        if (!header.isEmpty())
            return SktScanErrors.INVALID_FORMAT;
        string.Remove(new SktParsingString("{}"));
        // Cleared before parsing and again on failure, so a bad template leaves no operations
        // rather than a partial list.
        removeAllOperations();
        long nResult = parseExpression(string, m_Operations);
        if (!SktScanErrors.SKTSUCCESS(nResult))
            removeAllOperations();
        return nResult;
    }

    private long parseExpression(SktParsingString string, ArrayList<SktOperation> expression) {
        while (!string.isEmpty()) {
            // Everything up to the next '{' is literal text, kept as a zero-argument operation
            // that returns it unchanged; in the example this is "ab".
            final String text = String.valueOf(string.ExtractBefore('{').getString());
            if (text.length() > 0) {
                expression.add(new SktOperation(0) {
                    @Override
                    protected long run(SktDataEditingProfile profile, String[] arguments, String[] result) {
                        result[0] = text;
                        return SktScanErrors.NO_ERROR;
                    }
                });
            }
            if (string.isEmpty())
                break;
            // Extract leaves "{}" in front of the remainder, which the next line removes. In the
            // example the call text is "MakeLowerCase({DecodedData()})" and nothing remains after
            // it.
            SktParsingString call = string.Extract('{', '}');
            if (call == null)
                return SktScanErrors.UNCLOSED_DELIMITER;
            string.Remove(new SktParsingString("{}"));
            // ExtractBefore leaves call starting at '(', so the Extract below finds the argument
            // list at once.
            SktParsingString name = call.ExtractBefore('(');
            SktOperationFactory factory = m_Dictionary.getValue(name.getString(), name.getLength());
            if (factory == null)
                return SktScanErrors.NOT_FOUND;
            SktParsingString arguments = call.Extract('(', ')');
            if (arguments == null)
                return SktScanErrors.UNCLOSED_DELIMITER;
            // Each call needs its own operation from the factory, since the parsed arguments are
            // stored on it.
            SktOperation operation = factory.create();
            long nResult = parseArguments(String.valueOf(arguments.getString()), operation);
            if (!SktScanErrors.SKTSUCCESS(nResult))
                return nResult;
            expression.add(operation);
        }
        return SktScanErrors.NO_ERROR;
    }

    /** Splits the arguments at the commas that no braces or parentheses enclose. */
    private long parseArguments(String arguments, SktOperation operation) {
        int depth = 0;
        int start = 0;
        // The appended comma lets the loop close the last argument like the others. An empty list
        // gets no comma and so no arguments: "()" gives zero.
        if (arguments.length() > 0)
            arguments += ',';
        for (int i = 0; i < arguments.length(); i++) {
            char character = arguments.charAt(i);
            // Both kinds of bracket share one depth, so commas inside a nested call such as
            // "{InsertBeforeIndex(a,1,b)}" do not split the outer argument.
            if (character == '{' || character == '(') {
                depth++;
            } else if (character == '}' || character == ')') {
                depth--;
            } else if (character == ',' && depth == 0) {
                ArrayList<SktOperation> argument = new ArrayList<SktOperation>();
                long nResult = parseExpression(new SktParsingString(arguments.substring(start, i)), argument);
                if (!SktScanErrors.SKTSUCCESS(nResult))
                    return nResult;
                operation.m_Arguments.add(argument);
                start = i + 1;
            }
        }
        // A wrong count, such as "{MakeLowerCase()}" with none of its one argument, fails here at
        // parse time rather than at evaluation.
        if (operation.m_Arguments.size() != operation.m_ArgumentCount)
            return SktScanErrors.INVALID_PARAMETER;
        return SktScanErrors.NO_ERROR;
    }

    public void removeAllOperations() {
        m_Operations.clear();
    }

    /** Rewrites the decoded data in place when there is a template and the triggers are met. */
    public synchronized long edit(SktScanTypes.TSktScanDecodedData decodedData) {
        // With no template or unmet triggers the data passes through untouched, and the call still
        // succeeds.
        if (m_Operations.isEmpty() || !checkIfTriggerConditionsAreMet(decodedData))
            return SktScanErrors.NO_ERROR;
        // edit is synchronized because every scanner's reader thread calls it on the same profile,
        // and this field is shared between this write and the reads during evaluation.
        writeOriginalDecodedData(decodedData.String.getValue());
        String[] result = new String[1];
        long nResult = SktOperation.evaluate(m_Operations, this, result);
        // On failure the data keeps its original text, so the caller can still deliver it.
        if (SktScanErrors.SKTSUCCESS(nResult))
            decodedData.String.setValue(result[0]);
        return nResult;
    }

    /**
     * Returns every trigger to its not-set state, null patterns and zero sizes, which
     * checkIfTriggerConditionsAreMet treats as met.
     */
    public long resetTrigger() {
        m_TriggerSymbologies.clear();
        m_TriggerStartsWith = null;
        m_TriggerEndsWith = null;
        m_TriggerContains = null;
        m_TriggerMinimumSize = 0;
        m_TriggerMaximumSize = 0;
        return SktScanErrors.NO_ERROR;
    }

    public long addTriggerSymbology(int symbologyId) {
        m_TriggerSymbologies.add(symbologyId);
        return SktScanErrors.NO_ERROR;
    }

    public long writeTriggerStartsWith(String startsWith) {
        m_TriggerStartsWith = startsWith;
        return SktScanErrors.NO_ERROR;
    }

    public long writeTriggerEndsWith(String endsWith) {
        m_TriggerEndsWith = endsWith;
        return SktScanErrors.NO_ERROR;
    }

    public long writeTriggerContains(String contains) {
        m_TriggerContains = contains;
        return SktScanErrors.NO_ERROR;
    }

    /** A size of zero or less sets no limit. */
    public long writeTriggerMinimumSize(int size) {
        m_TriggerMinimumSize = size;
        return SktScanErrors.NO_ERROR;
    }

    /** A size of zero or less sets no limit. */
    public long writeTriggerMaximumSize(int size) {
        m_TriggerMaximumSize = size;
        return SktScanErrors.NO_ERROR;
    }

    public long writeOriginalDecodedData(String decodedData) {
        m_OriginalDecodedData = decodedData;
        return SktScanErrors.NO_ERROR;
    }

    public String getOriginalDecodedData() {
        return m_OriginalDecodedData;
    }

    public boolean checkIfTriggerConditionsAreMet(SktScanTypes.TSktScanDecodedData decodedData) {
        String data = decodedData.String.getValue();
        // Every set condition must hold. With MinLength 3 and MaxLength 5, "AB" fails and "ABCD"
        // passes, and an empty symbology list accepts any SymbologyID.
        return (m_TriggerSymbologies.isEmpty() || m_TriggerSymbologies.contains(decodedData.SymbologyID))
                && doesStartWith(m_TriggerStartsWith, data)
                && doesEndWith(m_TriggerEndsWith, data)
                && doesContain(m_TriggerContains, data)
                && (m_TriggerMinimumSize <= 0 || data.length() >= m_TriggerMinimumSize)
                && (m_TriggerMaximumSize <= 0 || data.length() <= m_TriggerMaximumSize);
    }

    /** A pattern that is not set is met by any data. */
    public boolean doesStartWith(String pattern, String data) {
        return pattern == null || data.startsWith(pattern);
    }

    public boolean doesEndWith(String pattern, String data) {
        return pattern == null || data.endsWith(pattern);
    }

    public boolean doesContain(String pattern, String data) {
        return pattern == null || data.contains(pattern);
    }
}
