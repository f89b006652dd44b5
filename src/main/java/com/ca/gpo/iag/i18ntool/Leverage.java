/*
 * Leverages existing translations into a data file of translation units. The constructor reads the
 * data file and adds every primary unit to it. Then, for each secondary file in turn, it looks up
 * exact matches on the main thread and hands the rest to FuzzyLeverage workers, one per
 * I18ntool.NumberOfProcessors. Each worker takes unit indices from its own queue, scores them
 * against the secondary file with the static edit-distance routines (on whole texts, or sentence
 * by sentence for ENHANCED) and writes the best candidate's texts and status into the unit. The
 * main thread waits until every queue is drained, stops the workers and rethrows a recorded
 * failure before moving on. Finally it counts units by status, writes the optional report, writes
 * the data file back through close and prints timings and totals.
 */
package com.ca.gpo.iag.i18ntool;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ca.gpo.iag.i18ntool.TranslationUnitLStatus.LSTATUS;
import com.ca.gpo.iag.i18ntool.TranslationUnitStatus.STATUS;

/**
 * Creating an instance runs the entire leverage job; the object itself keeps only the two worker
 * arrays, which are refilled for each secondary file.
 */
class Leverage
{
    /**
     * Slot i of fuzzyArray and slot i of threadArray belong to the same worker. Both arrays are
     * overwritten for every secondary file, after the previous workers have been told to stop.
     */
    private FuzzyLeverage[] fuzzyArray = new FuzzyLeverage[I18ntool.NumberOfProcessors];
    private Thread[] threadArray = new Thread[I18ntool.NumberOfProcessors];

    /**
     * Worker that scores queued units against one secondary file. Each instance owns its scratch
     * buffers and its search fields (maxPercent, maxIndex, sTU), so workers never share them. Each
     * queued unit is modified by exactly one worker, because the main thread adds a given index to
     * one queue only and then stops looking at that unit until every queue is empty.
     */
    class FuzzyLeverage implements Runnable
    {
        // Thread running control
        private boolean running = true;

        /**
         * Holds indices into primaryFile, appended by the main thread and read by this worker in
         * order. Entries are never removed; processedCount marks how far the worker has got, so
         * the list only grows for the life of the worker.
         */
        private List<Integer> queue = Collections.synchronizedList(new ArrayList<Integer>(10000));

        /**
         * Written only by this worker's thread, once per unit and after the unit is finished. The
         * main thread reads it through activeQueueCount to see how much work remains.
         */
        private int processedCount = 0;

        // A failure while leveraging a unit, for the main thread to report
        private volatile RuntimeException failure = null;

        
        // Objects used by each leverage unit
        private TranslationUnit sTU = null;         // secondary Translation Unit

        /**
         * Holds the data file the constructor passes in, not the primary input file, so queue
         * indices refer to it. It is shared by all workers, which write only to the units queued
         * to them.
         */
        private I18nFile primaryFile;
        /**
         * Shared by all workers; LeverageOneUnit uses it only through get, size, getFilename and
         * findByCrossTarget.
         */
        private I18nFile secondaryFile;
        /**
         * A candidate's score must be strictly above this threshold. It is also the starting value
         * of maxPercent for every search.
         */
        private int fuzzyPercent;
        /**
         * Holds the best score so far in one search. Candidates are compared as score - 1 against
         * it, so a candidate replaces the best only when it is strictly higher, and the stored
         * percentages end up as maxPercent - 1.
         */
        private int maxPercent;
        /**
         * Index into secondaryFile of the best candidate so far, or -1 while nothing has beaten
         * the threshold.
         */
        private int maxIndex;
        private MatchingMethod method;

        /**
         * Sentence splitter for I18ntool.targetLocale, created only for ENHANCED. It is reused for
         * every unit, because setText restarts it on new text.
         */
        private BreakIterator biTarget;

        /**
         * Reused for every unit. LeverageOneUnit clears all three with setLength(0) before
         * building a new replace text, reference text and Mixed parameter sentence by sentence.
         */
        private StringBuilder ReplaceText;
        private StringBuilder ReferenceText; 
        private StringBuilder ParamText;
        private int[][] distance;
        /**
         * Flat matrix for the CROSSTARGET path, row-major with width maxSecondaryLength + 1 and
         * maxPrimaryLength + 1 rows. Its row 0 and column 0 are filled once in the constructor.
         */
        private int[] distance2;
        /**
         * Single row used by NewWordDistance and NewLevenshteinDistance. It holds
         * maxSecondaryLength + 1 entries, enough for the longest secondary target text and
         * therefore for any secondary word list of that text.
         */
        private int[] distance3;
        private int maxSecondaryLength;

        /**
         * A run of 2 * maxPrimaryLength + 1 spaces. Prefixes of it give dummyTU a target text of a
         * chosen length for the findByCrossTarget lookups.
         */
        private String SPACES;
        private TranslationUnit dummyTU;

        /**
         * Captures the inputs and allocates scratch space sized from the longest primary and
         * secondary target texts, so scoring a candidate needs no new arrays. Only the buffers for
         * the given method are created; the others stay null, so a worker must not be switched to
         * another method.
         */
        public FuzzyLeverage(I18nFile primaryFile, I18nFile secondaryFile, int fuzzyPercent, int maxPrimaryLength, int maxSecondaryLength, MatchingMethod method)
        {
            this.primaryFile = primaryFile;
            this.secondaryFile = secondaryFile;
            this.fuzzyPercent = fuzzyPercent;
            this.method = method;
            this.maxSecondaryLength = maxSecondaryLength;

            distance3 = new int[maxSecondaryLength + 1];

            // The length 2 * maxPrimaryLength + 1 covers the longest prefix the CROSSTARGET path
            // takes, length + maxDiff + 1, because maxDiff never exceeds the length. Example: a
            // 40-character target at fuzzyPercent 80 gives maxDiff 7 and a 48-space prefix, within
            // 81.
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < maxPrimaryLength * 2 + 1; i++)
                sb.append(" ");
            SPACES = sb.toString();

            dummyTU = new TranslationUnit();


            if (method == MatchingMethod.ENHANCED)
            {
                biTarget = BreakIterator.getSentenceInstance(I18ntool.targetLocale);

                ReplaceText = new StringBuilder();
                ReferenceText = new StringBuilder(); 
                ParamText = new StringBuilder(); 
            }
            else if (method == MatchingMethod.CROSSTARGET)
            {
                // Local leverage array
                distance2 = new int[(maxPrimaryLength + 1) * (maxSecondaryLength + 1)];

                // Initialize local leverage parameter 
                for (int primaryIndex = 0; primaryIndex <= maxPrimaryLength; primaryIndex++)
                    distance2[primaryIndex * (maxSecondaryLength + 1)] = primaryIndex;
                // Row 0 here, and column 0 in the loop above, hold the cost of building a prefix
                // from nothing, which equals the index itself. LevenshteinDistance3 never writes
                // those cells, so filling them once serves every later call on this worker.
                for (int sIndex = 0; sIndex <= maxSecondaryLength; sIndex++)
                    distance2[sIndex] = sIndex;
            }
        }

        /**
         *  Running class
         */
        public void run()
        {
            int activeCount;

            // Polls only its own queue, taking units strictly in queue order. When nothing is
            // pending it yields rather than waiting, so the loop keeps cycling until stopRunning
            // clears the flag.
            while (running)
            {
                activeCount = activeQueueCount();
                if (activeCount > 0)
                {
                    // Queued values are indices into primaryFile. A unit that fails still
                    // counts as processed, so the queue drains.
                    try
                    {
                        LeverageOneUnit(primaryFile.get(queue.get(processedCount)));
                    }
                    catch (RuntimeException e)
                    {
                        failure = e;
                    }
                    processedCount++;
                }
                else
                    Thread.yield();
            }
        }

        /**
         *  Running control
         */
        public void stopRunning()
        {
            // run exits at its next check of the flag; a unit already in progress is finished
            // first. The constructor calls this only after every queue has been drained.
            running = false;
        }

        /**
         *  Queue addtion
         */
        public void addQueue(int index)
        {
            // Called only from the main thread. The synchronized list makes each append visible to
            // this worker's get and size calls.
            queue.add(index);
        }

        /**
         *  returning active queue count
         */
        public int activeQueueCount()
        {
            // Counts units queued but not yet finished. Because processedCount rises only after
            // LeverageOneUnit returns, zero means every queued unit has been fully handled.
            // Example: 7 queued and 5 processed gives 2.
            return queue.size() - processedCount;
        }

        /**
         *  Leverage per one unit
         */
        public void LeverageOneUnit(TranslationUnit iTU)
        {
            // The result is written into iTU itself: its replace text, reference text, TM name,
            // status and, for ENHANCED, its Mixed parameter. For non-ENHANCED methods and a first
            // ENHANCED pass, a unit for which nothing is accepted is left as the main thread set
            // it.
            int currentPercent = 0;
            int maxDiff = 0;

            int startTarget, endTarget;
            int currentMatch;
            int maxMatch = 0;                         // words matched by the accepted candidate
            int startReplace, startReference;
            int startUnit;                            // For Cross-Target
            int endUnit;                              // For Cross-Target

            int numberOfSentence;

            if (method == MatchingMethod.ENHANCED)
            {
                // Revisit of a unit that an earlier ENHANCED run left as a partial match below 99.
                // Its Mixed parameter already describes every sentence, so only sentences stored
                // with percent 0 are searched again. The other groups are kept, with their start
                // positions shifted to follow earlier splices.
                if (iTU.LeverageStatus.status == TranslationUnitStatus.STATUS.nn_MATCHING && iTU.LeverageStatus.method == MatchingMethod.ENHANCED && iTU.LeverageStatus.percent < 99)
                {
                    numberOfSentence = 0;
                    int totalPercent = 0;
                    int replaceOffset = 0, referenceOffset = 0;

                    // Takes the value after Mixed= up to the next whitespace; if the parameter has
                    // no Mixed= the regex does not match and the whole parameter is split instead.
                    // Example: Mixed=e:0:13:0:12:0:13:0:m:13:9:13:20:13:21:95 yields 16 fields,
                    // two groups of 8.
                    String[] mixed = iTU.getParam().replaceAll("^.*?Mixed=(\\S+).*?$", "$1").split(":");
                    int targetStartParam, targetLengthParam, replaceStartParam, replaceLengthParam, referenceStartParam, referenceLengthParam, percentParam;
                    TranslationUnit tempTU;

                    // e:targetStartParam:targetLengthParam:replaceStartParam:replaceLengthParam:referenceStartParam:referenceLengthParam:percentParam:
                    // 0             1                   2                   3                  4                   5                    6                    7
                    for (int i = 0; i < mixed.length; i = i + 8)
                    {
                        // Reset so that a group whose fields fail to parse keeps zeros from the
                        // failing field on. The catch below swallows both malformed numbers and a
                        // short final group.
                        targetStartParam = targetLengthParam = replaceStartParam = replaceLengthParam = referenceStartParam = referenceLengthParam = percentParam = 0;

                        // Every group counts as one sentence, so the average at the end divides by
                        // the number of groups, whatever their kind.
                        numberOfSentence++;
                        try
                        {
                            targetStartParam = Integer.parseInt(mixed[i + 1]);
                            targetLengthParam = Integer.parseInt(mixed[i + 2]);
                            replaceStartParam = Integer.parseInt(mixed[i + 3]);
                            replaceLengthParam = Integer.parseInt(mixed[i + 4]);
                            referenceStartParam = Integer.parseInt(mixed[i + 5]);
                            referenceLengthParam = Integer.parseInt(mixed[i + 6]);
                            percentParam = Integer.parseInt(mixed[i + 7]);
                        }
                        catch (Exception e)
                        {
                        }

                        // Only e groups are searched again; any other tag falls to the final
                        // branch, which only shifts its offsets.
                        if (mixed[i].equalsIgnoreCase("e")) // En-mixed
                        {
                            if (percentParam == 0)  // Untranslated sentence
                            {
                                // Fresh search state for this sentence: with maxIndex at -1 and
                                // maxPercent at the threshold, a candidate has to score above
                                // fuzzyPercent to be taken.
                                maxIndex = -1;
                                maxPercent = fuzzyPercent;

                                tempTU = new TranslationUnit();
                                // &amp; is unescaped last, so a double-escaped &amp;lt; ends as
                                // &lt; rather than <. The \\n pattern matches a backslash followed
                                // by n, not a line break. Only ASCII letters, digits and '.'
                                // survive, so a sentence with none of them becomes empty and the
                                // character pass scores it 0.
                                tempTU.setTargetText(iTU.getTargetText().substring(targetStartParam, targetStartParam + targetLengthParam)
                                        // unescape keyword:
                                        .replaceAll("&gt;",   ">")
                                        .replaceAll("&lt;",   "<")
                                        .replaceAll("&apos;", "\'")
                                        .replaceAll("&quot;", "\"")
                                        .replaceAll("&amp;",  "&")
                                        // replace \n \r \t with space
                                        .replaceAll("\\\\n|\\\\r|\\\\t", " ")
                                        // replace all special characters with space
                                        .replaceAll("[^a-zA-Z0-9\\.]", " ")
                                        // condense space
                                        .replaceAll("\\s+", " ")
                                        // convert numbers to zero. This is to ignore numbers difference for leveraging
                                        .replaceAll("\\d+", "0")
                                        // trim spaces
                                        .replaceAll("^ | $", "")
                                        // to lower case
                                        .toLowerCase());

                                // Must run before getWords is used below; the word pass compares
                                // the arrays getWords returns.
                                tempTU.setWords();

                                currentMatch = 0;
                                // Allowed word edits, rounded to nearest. Example: 10 words at
                                // fuzzyPercent 75 give (10 * 25 + 50) / 100 = 3. A result of 0,
                                // for a short sentence or a high threshold, skips the word pass,
                                // so only the character pass below can find a match.
                                maxDiff = (tempTU.getWords().length * (100 - fuzzyPercent) + 50) / 100; // (100-fuzzyPercent)% ++

                                if (maxDiff > 0)
                                {
                                    for (int secondaryIndex = 0; secondaryIndex < secondaryFile.size(); secondaryIndex++)
                                    {
                                        sTU = secondaryFile.get(secondaryIndex);

                                        // NewWordDistance returns the number of words matched
                                        // (word count minus edit distance), or 0 when the
                                        // candidate is pruned. Accepting when the leftover edits
                                        // fit maxDiff, then lowering maxDiff to one less than
                                        // those edits, makes each later acceptance strictly
                                        // better. Example: 10 words with 8 matched leave 2 edits,
                                        // at most 3, so maxDiff becomes 1.
                                        currentMatch = Leverage.NewWordDistance(tempTU.getWords(), sTU.getWords(), maxDiff, distance3);
                                        if (maxDiff >= tempTU.getWords().length - currentMatch)
                                        {
                                            maxMatch = currentMatch;
                                            maxDiff = tempTU.getWords().length - currentMatch - 1;
                                            maxIndex = secondaryIndex;

                                            // Stops the scan once a further candidate would need
                                            // zero edits to be accepted.
                                            if (maxDiff <= 0)
                                                break;
                                        }
                                    }
                                }

                                currentPercent = 0;
                                if (maxIndex >= 0)
                                {
                                    // Word score of the accepted candidate as a percent, for
                                    // example 9 of 10 words gives 90. It only raises maxPercent
                                    // when it beats the threshold.
                                    currentPercent = maxMatch * 100 / tempTU.getWords().length - 1;

                                    // Because of the minus one above, maxPercent becomes the score
                                    // itself, for example 90, and a later candidate must exceed
                                    // that score to replace this one.
                                    if (maxPercent <= currentPercent)
                                        maxPercent = currentPercent + 1;
                                }

                                // loop for M sentences in TM
                                if (maxPercent < 100)
                                    for (int secondaryIndex = 0; secondaryIndex < secondaryFile.size(); secondaryIndex++)
                                    {
                                        sTU = secondaryFile.get(secondaryIndex);

                                        // The character pass compares the normalized sentence with
                                        // the lowercased secondary target. It passes maxPercent as
                                        // the threshold, so the distance routine drops candidates
                                        // that cannot beat the best so far; at maxPercent 90 a
                                        // 30-character sentence allows 3 edits. A character score
                                        // replaces the word-pass winner only when it is strictly
                                        // higher.
                                        currentPercent = Leverage.NewLevenshteinDistance(tempTU.getTargetText(), sTU.getTargetText().toLowerCase(), maxPercent, distance3) - 1;

                                        if (maxPercent <= currentPercent)
                                        {
                                            maxPercent = currentPercent + 1;
                                            maxIndex = secondaryIndex;

                                            // 100 is the highest score, so no later candidate
                                            // could replace this one.
                                            if (maxPercent == 100)
                                                break;
                                        }
                                    }

                                // Accepted: the secondary unit's replace text and target text are
                                // spliced into this unit's texts over the sentence's old spans.
                                // replaceOffset and referenceOffset carry the length change of
                                // earlier splices, because the starts stored in the parameter
                                // refer to the texts as they were before this pass.
                                if (fuzzyPercent < maxPercent)
                                {
                                    sTU = secondaryFile.get(maxIndex);

                                    iTU.setReplaceText(
                                            iTU.getReplaceText().substring(0, replaceStartParam + replaceOffset) +
                                                    sTU.getReplaceText() +
                                                    iTU.getReplaceText().substring(replaceStartParam + replaceOffset + replaceLengthParam));

                                    iTU.setReferenceText(
                                            iTU.getReferenceText().substring(0, referenceStartParam + referenceOffset) +
                                                    sTU.getTargetText() +
                                                    iTU.getReferenceText().substring(referenceStartParam + referenceOffset + referenceLengthParam));

                                    // Rewrites this group inside the parameter by literal
                                    // replacement of its old text. The starts are shifted by the
                                    // offsets, the lengths become those of the inserted texts, and
                                    // the percent becomes maxPercent - 1, the stored form of the
                                    // score.
                                    iTU.setParam(iTU.getParam().replace(
                                            "e:" + targetStartParam + ":" + targetLengthParam + ":" + replaceStartParam + ":" + replaceLengthParam + ":" + referenceStartParam + ":" + referenceLengthParam + ":0",
                                            "e:" + targetStartParam + ":" + targetLengthParam + ":" + (replaceStartParam + replaceOffset) + ":" + sTU.getReplaceText().length() + ":" + (referenceStartParam + referenceOffset) + ":" + sTU.getTargetText().length() + ":" + (maxPercent -1)));

                                    // Example: a 20-character span replaced by 35 characters adds
                                    // 15, so a later group stored at start 50 is rewritten and
                                    // spliced at 65.
                                    replaceOffset += sTU.getReplaceText().length() - replaceLengthParam;
                                    referenceOffset += sTU.getTargetText().length() - referenceLengthParam;

                                    // percentParam is 0 in this branch, so the total grows by the
                                    // stored score maxPercent - 1.
                                    totalPercent += -percentParam + maxPercent - 1;
                                }
                                else
                                {
                                    // Still unmatched: the lengths and the 0 percent stay, and
                                    // only the starts move so that they agree with the texts after
                                    // earlier splices.
                                    iTU.setParam(iTU.getParam().replace(
                                            "e:" + targetStartParam + ":" + targetLengthParam + ":" + replaceStartParam + ":" + replaceLengthParam + ":" + referenceStartParam + ":" + referenceLengthParam + ":0",
                                            "e:" + targetStartParam + ":" + targetLengthParam + ":" + (replaceStartParam + replaceOffset) + ":" + replaceLengthParam + ":" + (referenceStartParam + referenceOffset) + ":" + referenceLengthParam + ":0"));

                                    totalPercent += percentParam;
                                }
                            }
                            else // translated sentences
                            {
                                // Already translated sentence: only its starts are shifted, and
                                // its percent counts toward the average unchanged.
                                iTU.setParam(iTU.getParam().replace(
                                        "e:" + targetStartParam + ":" + targetLengthParam + ":" + replaceStartParam + ":" + replaceLengthParam + ":" + referenceStartParam + ":" + referenceLengthParam + ":" + percentParam,
                                        "e:" + targetStartParam + ":" + targetLengthParam + ":" + (replaceStartParam + replaceOffset) + ":" + replaceLengthParam + ":" + (referenceStartParam + referenceOffset) + ":" + referenceLengthParam + ":" + percentParam));

                                totalPercent += percentParam;
                            }
                        }
                        else // m-mixed
                        {
                            // Shifts the starts of any non-e group the same way and keeps its
                            // percent in the total.
                            iTU.setParam(iTU.getParam().replace(
                                    "m:" + targetStartParam + ":" + targetLengthParam + ":" + replaceStartParam + ":" + replaceLengthParam + ":" + referenceStartParam + ":" + referenceLengthParam + ":" + percentParam,
                                    "m:" + targetStartParam + ":" + targetLengthParam + ":" + (replaceStartParam + replaceOffset) + ":" + replaceLengthParam + ":" + (referenceStartParam + referenceOffset) + ":" + referenceLengthParam + ":" + percentParam));

                            totalPercent += percentParam;
                        }

                    }

                    // Average over all groups, unmatched ones counting as 0, with integer
                    // division: 89, 0 and 95 over three groups give 61. The status is set only
                    // when the sum is positive, but the parameter rewrites above stay in place
                    // either way.
                    if (totalPercent > 0)
                    {
                        iTU.setTM(secondaryFile.getFilename());
                        iTU.setStatusFromPreviousLStatus(new TranslationUnitStatus(STATUS.nn_MATCHING, method, totalPercent / numberOfSentence),
                                new TranslationUnitLStatus(LSTATUS.nn_FOR_REVIEW, method, totalPercent / numberOfSentence));
                    }
                }
                else
                {
                    // First ENHANCED pass over this unit: the target text is split into sentences
                    // and each sentence is matched on its own. The loop builds new replace and
                    // reference texts and one Mixed group per sentence, in sentence order,
                    // tracking where each piece lands in the new texts.
                    biTarget.setText(iTU.getTargetText());
                    startTarget = biTarget.first();
                    endTarget = biTarget.next();
                    numberOfSentence = 0;

                    // startReplace and startReference are positions in the texts being built, not
                    // in the target text, because matched sentences are replaced by texts of other
                    // lengths.
                    startReplace = startReference = 0;

                    // set Replace text offset for Mix
                    ReplaceText.setLength(0);
                    ReferenceText.setLength(0);
                    ParamText.setLength(0);

                    int totalPercent = 0;

                    while (endTarget != BreakIterator.DONE)
                    {
                        numberOfSentence++;
                        
                        // Sentence Level

                        maxIndex = -1;
                        // Same per-sentence search as in the revisit branch above: the word pass,
                        // then the character pass, with maxPercent holding the best score.
                        maxPercent = fuzzyPercent;
                        TranslationUnit tempTU = new TranslationUnit();
                        tempTU.setTargetText(iTU.getTargetText().substring(startTarget, endTarget)
                                                    // unescape keyword:
                                                    .replaceAll("&gt;",   ">")
                                                    .replaceAll("&lt;",   "<")
                                                    .replaceAll("&apos;", "\'")
                                                    .replaceAll("&quot;", "\"")
                                                    .replaceAll("&amp;",  "&")
                                                    // replace \n \r \t with space
                                                    .replaceAll("\\\\n|\\\\r|\\\\t", " ")
                                                    // replace all special characters with space
                                                    .replaceAll("[^a-zA-Z0-9\\.]", " ")
                                                    // condense space
                                                    .replaceAll("\\s+", " ")
                                                    // convert numbers to zero. This is to ignore numbers difference for leveraging
                                                    .replaceAll("\\d+", "0")
                                                    // trim spaces
                                                    .replaceAll("^ | $", "")
                                                    // to lower case
                                                    .toLowerCase());

                        tempTU.setWords();

                        currentMatch = 0;
                        maxDiff = (tempTU.getWords().length * (100 - fuzzyPercent) + 50) / 100; // (100-fuzzyPercent)% ++

                        if (maxDiff > 0)
                        {
                            // for M sentences in TM
                            for (int secondaryIndex = 0; secondaryIndex < secondaryFile.size(); secondaryIndex++)
                            {
                                sTU = secondaryFile.get(secondaryIndex);

                                currentMatch = Leverage.NewWordDistance(tempTU.getWords(), sTU.getWords(), maxDiff, distance3);
                                if (maxDiff >= tempTU.getWords().length - currentMatch)
                                {
                                    maxMatch = currentMatch;
                                    maxDiff = tempTU.getWords().length - currentMatch - 1;
                                    maxIndex = secondaryIndex;

                                    if (maxDiff <= 0)
                                        break;
                                }
                            }
                        }

                        currentPercent = 0;
                        if (maxIndex >= 0)
                        {
                            currentPercent = maxMatch * 100 / tempTU.getWords().length - 1;

                            if (maxPercent <= currentPercent)
                                maxPercent = currentPercent + 1;
                        }

                        // loop for M sentences in TM
                        if (maxPercent < 100)
                            for (int secondaryIndex = 0; secondaryIndex < secondaryFile.size(); secondaryIndex++)
                            {
                                sTU = secondaryFile.get(secondaryIndex);

                                currentPercent = Leverage.NewLevenshteinDistance(tempTU.getTargetText(), sTU.getTargetText().toLowerCase(), maxPercent, distance3) - 1;

                                if (maxPercent <= currentPercent)
                                {
                                    maxPercent = currentPercent + 1;
                                    maxIndex = secondaryIndex;

                                    if (maxPercent == 100)
                                        break;
                                }
                            }

                        // ReplaceText
                        if (ReplaceText.length() > 0 && ReplaceText.charAt(ReplaceText.length() - 1) != ' ')
                        {
                            // Separates this sentence from the previous piece with one space when
                            // the text built so far does not already end in one, and moves the
                            // start so the recorded span begins after that space.
                            ReplaceText.append(" ");
                            startReplace++;
                        }

                        // ReferenceText
                        if (ReferenceText.length() > 0 && ReferenceText.charAt(ReferenceText.length() - 1) != ' ')
                        {
                            // Same separator rule for the reference text, tracked on its own
                            // because its pieces can differ in length from those of the replace
                            // text.
                            ReferenceText.append(" ");
                            startReference++;
                        }

                        // Matched: the sentence is replaced by the secondary unit's replace text
                        // and the reference receives its target text. The group records the spans
                        // of the inserted texts and the stored score maxPercent - 1.
                        if (fuzzyPercent < maxPercent)
                        {
                            sTU = secondaryFile.get(maxIndex);
                            // ReplaceText
                            ReplaceText.append(sTU.getReplaceText());

                            // ReferenceText
                            ReferenceText.append(sTU.getTargetText());

                            // for param text
                            totalPercent += maxPercent - 1;
                            // Group fields, in order: e, sentence start and length in the target,
                            // start and length in the replace text, start and length in the
                            // reference text, and the percent. The trailing colon separates
                            // groups; the final one is cut off before the parameter is stored.
                            ParamText.append("e:" + startTarget
                                           + ":" + (endTarget - startTarget)
                                           + ":" + (startReplace)
                                           + ":" + (sTU.getReplaceText().length())
                                           + ":" + (startReference)
                                           + ":" + (sTU.getTargetText().length())
                                           + ":" + (maxPercent - 1)
                                           + ":");

                            // set new offset
                            startReplace += sTU.getReplaceText().length();
                            // The next sentence's pieces start after the inserted texts.
                            startReference += sTU.getTargetText().length();

                        }
                        else // translated sentences
                        {
                            // ReplaceText
                            ReplaceText.append(iTU.getTargetText().substring(startTarget, endTarget));

                            // ReferenceText
                            ReferenceText.append(iTU.getTargetText().substring(startTarget, endTarget).replaceAll(".", "\u00a0"));

                            // for param text
                            if (ReplaceText.charAt(ReplaceText.length() - 1) == ' ')
                                ParamText.append("e:" + startTarget
                                               + ":" + (endTarget - startTarget)
                                               + ":" + (startReplace)
                                               + ":" + (endTarget - startTarget - 1)
                                               + ":" + (startReference)
                                               + ":" + (endTarget - startTarget)
                                               + ":0"
                                               + ":");
                            else
                                ParamText.append("e:" + startTarget
                                               + ":" + (endTarget - startTarget)
                                               + ":" + (startReplace)
                                               + ":" + (endTarget - startTarget)
                                               + ":" + (startReference)
                                               + ":" + (endTarget - startTarget)
                                               + ":0"
                                               + ":");

                            // set new offset
                            startReplace += endTarget - startTarget;
                            // Unmatched sentence: the original text goes into the replace text,
                            // and the reference gets one no-break space per character ('.' does
                            // not match line terminators, so those stay). When the sentence ends
                            // in a space, its replace length is recorded one shorter, so a
                            // 13-character sentence ending in a space records 12, while both
                            // starts still advance by 13.
                            startReference += endTarget - startTarget;
                        }

                        // next returns BreakIterator.DONE after the last sentence, which ends the
                        // loop.
                        startTarget = endTarget;
                        endTarget = biTarget.next();

                    } // while

                    // Nothing is written back unless at least one sentence was accepted with a
                    // positive stored score. The average divides by every sentence, so one
                    // sentence stored at 89 and one unmatched give 44.
                    if (totalPercent > 0)
                    {
                        iTU.setReplaceText(ReplaceText.toString());
                        iTU.setReferenceText(ReferenceText.toString());
                        iTU.setTM(secondaryFile.getFilename());

                        iTU.setStatusFromPreviousLStatus(new TranslationUnitStatus(STATUS.nn_MATCHING, method, totalPercent / numberOfSentence),
                                new TranslationUnitLStatus(LSTATUS.nn_FOR_REVIEW, method, totalPercent / numberOfSentence));

                        // setParam replaces the whole parameter with the Mixed value minus its
                        // final colon; the revisit branch above parses exactly this layout.
                        if (ParamText.length() > 0){ // delete last ":"
                            iTU.setParam("Mixed="+ParamText.subSequence(0, ParamText.length()-1).toString());
                        }
                    }

                }

            } // ends enhance
            else // OTHER methods
            {
                currentPercent = 0;

                maxIndex = -1;
                // Non-ENHANCED search: the best candidate within a range of the secondary file,
                // ranked by a character edit-distance measure on the normalized texts.
                maxPercent = fuzzyPercent;

                // ok, start leveraging from here
                if (method == MatchingMethod.CROSSTARGET)
                {
                    // start from startUnit to endUnit
                    maxDiff = iTU.getTargetText().length() * (100 - fuzzyPercent - 1) / 100;

                    // Bounds by length: only the dummy's length varies, so the indices
                    // findByCrossTarget returns depend on the target length alone. The upper dummy
                    // has length len + maxDiff + 1 and the lower one len - maxDiff, where maxDiff
                    // is len * (99 - fuzzyPercent) / 100. Example: len 40 at fuzzyPercent 80 gives
                    // maxDiff 7 and dummies of 48 and 33 spaces.
                    dummyTU.setTargetText(SPACES.substring(0, iTU.getTargetText().length() + maxDiff + 1));
                    endUnit = secondaryFile.findByCrossTarget(dummyTU);

                    // A negative result is read as -(insertion point) - 1, so -endUnit - 2 is the
                    // index just before the insertion point, the last candidate taken.
                    if (endUnit < 0)
                        endUnit = -endUnit - 2;

                    dummyTU.setTargetText(SPACES.substring(0, iTU.getTargetText().length() - maxDiff));
                    startUnit = secondaryFile.findByCrossTarget(dummyTU);

                    // Here -startUnit - 1 is the insertion point itself, the first candidate
                    // taken.
                    if (startUnit < 0)
                        startUnit = -startUnit - 1;
                }
                else
                {
                    // All other methods scan the whole secondary file; they do not use maxDiff.
                    maxDiff = 0;
                    startUnit = 0;
                    endUnit = secondaryFile.size() - 1;
                }

                // ok, start leveraging from here
                for (int secondaryIndex = startUnit; secondaryIndex <= endUnit; secondaryIndex++)
                {
                    sTU = secondaryFile.get(secondaryIndex);
                    // A candidate is scored only when the fields named for the method agree.
                    // Methods not listed, CROSSTARGET among them, score every candidate in range.
                    if (method == MatchingMethod.FULL ? (iTU.getFilename() == sTU.getFilename() && iTU.getNoseqRule() == sTU.getNoseqRule() && iTU.getSeq() == sTU.getSeq() && iTU.getID() == sTU.getID()) :

                           method == MatchingMethod.TARGETID ? (iTU.getID() == sTU.getID()) :
                           
                           method == MatchingMethod.CONTEXT  ? (iTU.getContextID() == sTU.getContextID()) :

                           method == MatchingMethod.NOFILE   ? (iTU.getNoseqRule() == sTU.getNoseqRule() && iTU.getSeq() == sTU.getSeq() && iTU.getID() == sTU.getID()) :
                           method == MatchingMethod.NOID     ? (iTU.getFilename() == sTU.getFilename() && iTU.getNoseqRule() == sTU.getNoseqRule() && iTU.getSeq() == sTU.getSeq()) :
                           method == MatchingMethod.NORULE   ? (iTU.getFilename() == sTU.getFilename() && iTU.getSeq() == sTU.getSeq() && iTU.getID() == sTU.getID()) :
                           method == MatchingMethod.NORULESEQ? (iTU.getFilename() == sTU.getFilename() && iTU.getID() == sTU.getID()) :
                           method == MatchingMethod.NOSEQ    ? (iTU.getFilename() == sTU.getFilename() && iTU.getNoseqRule() == sTU.getNoseqRule() && iTU.getID() == sTU.getID()) :

                           method == MatchingMethod.REPLACEFULL ? (iTU.getFilename() == sTU.getFilename() && iTU.getNoseqRule() == sTU.getNoseqRule() && iTU.getSeq() == sTU.getSeq() && iTU.getID() == sTU.getID() && iTU.getReplaceText() == sTU.getReplaceText()) :

                           true)
                    {
                        if (method == MatchingMethod.CROSSTARGET)
                        {
                            // LevenshteinDistance3 returns the edit distance, or Integer.MAX_VALUE
                            // when the band limit is exceeded. Subtracting one, accepting when the
                            // result is at most maxDiff and then setting maxDiff one below it
                            // means later candidates must need strictly fewer edits. Example:
                            // maxDiff 7 and distance 5 give tempDiff 4, which is accepted, and
                            // maxDiff becomes 3.
                            int tempDiff = Leverage.LevenshteinDistance3(iTU.getNormalizedtext(), sTU.getNormalizedtext(), maxDiff, maxSecondaryLength + 1, distance2) - 1;

                            if (tempDiff <= maxDiff)
                            {
                                maxIndex = secondaryIndex;
                                maxDiff = tempDiff - 1;
                            }

                            if (tempDiff < maxDiff)
                            {
                                dummyTU.setTargetText(SPACES.substring(0, iTU.getTargetText().length() + maxDiff + 1));
                                endUnit = secondaryFile.findByCrossTarget(dummyTU);

                                if (endUnit < 0)
                                    endUnit = -endUnit - 2;

                                dummyTU.setTargetText(SPACES.substring(0, iTU.getTargetText().length() - maxDiff));
                                secondaryIndex = secondaryFile.findByCrossTarget(dummyTU);

                                if (secondaryIndex < 0)
                                    secondaryIndex = -secondaryIndex - 1;
                            }
                        }
                        else
                        {
                            // Same ranking as the ENHANCED character pass, on normalized texts,
                            // with maxPercent doubling as the pruning threshold.
                            currentPercent = Leverage.NewLevenshteinDistance(iTU.getNormalizedtext(), sTU.getNormalizedtext(), maxPercent, distance3) - 1;

                            if (maxPercent <= currentPercent)
                            {
                                maxPercent = currentPercent + 1;
                                maxIndex = secondaryIndex;

                                if (maxPercent == 100)
                                    break;
                            }
                        }
                    }
                }

                // Copies the best candidate's replace text, with its target text as the reference,
                // and takes the candidate's linguist status.
                if (maxIndex >= 0)
                {
                    sTU = secondaryFile.get(maxIndex);

                    iTU.setReplaceText(sTU.getReplaceText());
                    iTU.setReferenceText(sTU.getTargetText());

                    iTU.setTM(secondaryFile.getFilename());
                    // CROSSTARGET turns the remaining edit budget back into a percent: after the
                    // last acceptance maxDiff is distance - 2, so the increment gives distance -
                    // 1, and length 40 with distance 5 gives (40 - 4) * 100 / 40 = 90. Other
                    // methods store maxPercent - 1, so a perfect character match is recorded as
                    // 99.
                    if (method == MatchingMethod.CROSSTARGET)
                    {
                        maxDiff++;
                        maxPercent = (iTU.getTargetText().length() - maxDiff) * 100 / iTU.getTargetText().length();
                    }
                    else
                        maxPercent--;
                    iTU.setStatusFromPreviousLStatus(new TranslationUnitStatus(STATUS.nn_MATCHING, method, maxPercent),
                            sTU.LinguistStatus);
                }
            }
        }
    }

    /**
     *  Constructor of class Leverage
     */

    public Leverage() throws I18ntoolException
    {
        // The constructor runs the whole job in order: it reads the data, primary and secondary
        // files, leverages against each secondary file, builds the counts and the report, writes
        // the data file, then prints timings and totals. The time variables end as milliseconds.
        long readingPrimaryTime = 0;
        long readingSecondaryTime = 0;
        long leverageTime = 0;
        long fuzzyLeverageTime = 0;
        long reportingTime = 0;
        long writingDatafileTime = 0;

        int primaryUntranslatedCount = 0;
        int secondaryUntranslatedCount = 0;
        // These hold the longest target text among the primary units and, across all secondary
        // files read so far, the longest secondary target. Together they size each worker's
        // scratch buffers.
        int maxPrimaryLength = 0;        
        int maxSecondaryLength = 0;        
        // Counts units finished on the main thread (skipped, exactly matched, or not sent to fuzzy
        // search), for progress only. It is reset for each secondary file when progress is shown.
        int strictCount = 0;        
        // Number of progress characters already printed in bar mode; it is not reset between
        // secondary files.
        int displayCount = 0;

        TranslationUnit iTU = null;         // primary Translation Unit
        TranslationUnit sTU = null;         // secondary Translation Unit

        I18nFile i18nFile;                 // data file
        PrintWriter outf = null;

        // ---------------------------------------------------------------------------------------------
        // Reading in Data File
        // ---------------------------------------------------------------------------------------------
        if (I18ntool.i18nFilename == null)
            throw new I18ntoolException(-1, "-data needs to be specified");
        // The data file holds the units being leveraged. Primary units are added into it below,
        // and close writes it at the end.
        i18nFile = new I18nFile("extract", I18ntool.i18nFilename, I18ntool.i18nXSLT[0], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], new HashMap());

        if (I18ntool.primaryFilename == null)
            throw new I18ntoolException(-1, "-primary needs to be specified");
        if (I18ntool.secondaryFilename == null)
            throw new I18ntoolException(-1, "-secondary needs to be specified");
        // Each secondary file needs its own fuzzyPercent; matchingLevel and penaltyPercent are
        // read at the same tmIndex.
        if (I18ntool.secondaryFilename.length != I18ntool.fuzzyPercent.length)
            throw new I18ntoolException(-1, "Illegal number of matching and secondary parameters were specified.",
                    "     number of matching parameters = " + I18ntool.fuzzyPercent.length + "\r\n" + "     number of secondary paramater = " + I18ntool.secondaryFilename.length);

        // ---------------------------------------------------------------------------------------------
        // Reading in primary TUs and keep it in i18nFile
        // ---------------------------------------------------------------------------------------------
        readingPrimaryTime = System.currentTimeMillis();
        // The primary file is read with primaryFilterMap, so only units passing that filter are
        // added to the data file.
        I18nFile primaryFile = new I18nFile("update", I18ntool.primaryFilename, I18ntool.i18nXSLT[1], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], I18ntool.primaryFilterMap, true);
        readingPrimaryTime = System.currentTimeMillis() - readingPrimaryTime;

        // Adds every primary unit to the data file and records the longest primary target, which
        // bounds the scratch buffers and the SPACES string of the workers.
        for (int primaryIndex = 0; primaryIndex < primaryFile.size(); primaryIndex++)
        {
            TranslationUnit pTU = primaryFile.get(primaryIndex);
            if (pTU.getTargetText().length() > maxPrimaryLength)
                maxPrimaryLength = pTU.getTargetText().length();	//set max string length

            if (pTU.getReplaceText().equals(pTU.getTargetText()))
                primaryUntranslatedCount++;

            // replace translated text
            i18nFile.add(pTU);
        }

        // ---------------------------------------------------------------------------------------------
        // Reading in Secondary TUs and Leverage with primary TUs
        // ---------------------------------------------------------------------------------------------

        I18nFile[] secondaryFiles = new I18nFile[I18ntool.secondaryFilename.length];

        int tmIndex = 0;
        // Secondary files are processed one at a time, in the order given, each with its own set
        // of workers. Under the default filter, a unit given nn_MATCHING or SAME_STRING by an
        // earlier file is skipped later, unless the ENHANCED revisit applies.
        for (tmIndex = 0; tmIndex < I18ntool.secondaryFilename.length; tmIndex++)
        {
            // Subtracting the start time here and adding the end time below accumulates the
            // reading time over all secondary files.
            readingSecondaryTime -= System.currentTimeMillis();
            secondaryFiles[tmIndex] = null;

            if (secondaryFiles[tmIndex] == null)
            {
                // default secondaryFilterMap
                if (I18ntool.secondaryFilterMap.isEmpty()) I18ntool.secondaryFilterMap.put("LSTATUS",  Pattern.compile("Signed Off|100|Translated: For Review"));

                // With no filter given, only secondary units whose LSTATUS matches the default
                // pattern are read. The default is stored into I18ntool.secondaryFilterMap, so it
                // also applies to later files and is printed in the report.
                secondaryFiles[tmIndex] = new I18nFile("update", I18ntool.secondaryFilename[tmIndex], I18ntool.i18nXSLT[2], I18ntool.defaultDelimiter, I18ntool.matchingLevel[tmIndex], I18ntool.secondaryFilterMap);
            }

            I18nFile secondaryFile = secondaryFiles[tmIndex];

            readingSecondaryTime += System.currentTimeMillis();

            // leverage processes begin
            leverageTime -= System.currentTimeMillis();

            // maxSecondaryLength only grows, so workers for a later file get buffers at least as
            // large as those for earlier ones.
            for (int secondaryIndex = 0; secondaryIndex < secondaryFile.size(); secondaryIndex++)
            {
                sTU = secondaryFile.get(secondaryIndex);
                if (sTU.getTargetText().length() > maxSecondaryLength)
                    maxSecondaryLength = sTU.getTargetText().length();	//set max string length

                if (sTU.getReplaceText().equals(sTU.getTargetText())){
                    secondaryUntranslatedCount++;
                }
            }

            // *********************************************************************************
            // leverage each primary units
            // *********************************************************************************

            if (I18ntool.progressCount > 0)
            {
                // In unit mode progressCount is forced to 1. In bar mode the prefix is printed
                // once here, while the percent and unit modes print a whole line ending in a
                // carriage return each time.
                strictCount = 0;
                if (I18ntool.progressChar.equalsIgnoreCase("unit"))
                    I18ntool.progressCount = 1;
                else if (!I18ntool.progressChar.equalsIgnoreCase("percent"))
                    I18ntool.systemout.print("Leveraging ... ");
            }

            // Start All Threads
            for (int i = 0; i < I18ntool.NumberOfProcessors; i++)
            {
                // Workers are built after the length scan, so distance3 and distance2 fit every
                // target in this secondary file. Each worker gets this file's threshold and method
                // and starts polling at once.
                fuzzyArray[i] = new FuzzyLeverage(i18nFile, secondaryFile, I18ntool.fuzzyPercent[tmIndex], maxPrimaryLength, maxSecondaryLength, I18ntool.matchingLevel[tmIndex]);
                threadArray[i] = new Thread(fuzzyArray[i]);
                threadArray[i].start();
            }

            // The main thread does the exact lookups itself and queues only unmatched units, so
            // the workers may already be scoring while this loop continues.
            for (int i18nIndex = i18nFile.size() - 1; i18nIndex >= 0; i18nIndex--)
            {
                iTU = i18nFile.get(i18nIndex);

                // initialize params
                iTU.setLUA("");
                // Both values are cleared on every unit for each secondary file, including skipped
                // ones; only an exact match below sets LUB again.
                iTU.setLUB("");

                int secondaryIndex = -1;

                // jugement of leverage units
                boolean isLeverageable = false;
                boolean isEnhancedAgain = false;

                // Default selection: a unit whose earlier ENHANCED partial match is below this
                // file's threshold is revisited when this file uses ENHANCED, and a unit still NEW
                // or BLANK with an UNTRANSLATED or BLANK linguist status is leveraged. Everything
                // else is skipped.
                if (I18ntool.leverageFilterMap.isEmpty())
                {
                    // check if this unit can be upgraded to a better status ?
                    if (I18ntool.matchingLevel[tmIndex] == MatchingMethod.ENHANCED &&
                        iTU.LeverageStatus.status            == TranslationUnitStatus.STATUS.nn_MATCHING &&
                        iTU.LeverageStatus.method           == MatchingMethod.ENHANCED &&
                        iTU.LeverageStatus.percent          < I18ntool.fuzzyPercent[tmIndex])
                    {
                        // assign flag to upgrade in other threads
                        isLeverageable = true;
                        isEnhancedAgain = true;
                    }
                    else if (
                              (iTU.LeverageStatus.status      ==  TranslationUnitStatus.STATUS.NEW ||
                               iTU.LeverageStatus.status      ==  TranslationUnitStatus.STATUS.BLANK) &&
                              (iTU.LinguistStatus.lstatus    == TranslationUnitLStatus.LSTATUS.UNTRANSLATED ||
                               iTU.LinguistStatus.lstatus    == TranslationUnitLStatus.LSTATUS.BLANK))
                    {
                        isLeverageable = true;
                    }
                }
                else // strict method
                {
                    // Each filter key present must find its pattern somewhere in the matching
                    // field, and absent keys pass. With only FILE set, any unit whose filename
                    // contains a match is leveraged, whatever its statuses. isEnhancedAgain stays
                    // false on this path.
                    if (
                        (!I18ntool.leverageFilterMap.containsKey("FILE")    || I18ntool.leverageFilterMap.get("FILE")   .matcher(iTU.getFilename()).find())                               &&
                        (!I18ntool.leverageFilterMap.containsKey("LSTATUS") || I18ntool.leverageFilterMap.get("LSTATUS").matcher(iTU.LinguistStatus.toString()).find()) &&
                        (!I18ntool.leverageFilterMap.containsKey("STATUS")  || I18ntool.leverageFilterMap.get("STATUS") .matcher(iTU.LeverageStatus.toString()).find()))
                        isLeverageable = true;
                }

                // Skipped units still advance the progress count, so the display reaches its end.
                if (!isLeverageable) // skip signed-off or translated, etc.
                {
                    // to ensure moving at the end of progress
                    if (I18ntool.progressCount > 0)
                    {
                        strictCount++;

                        if (I18ntool.progressChar.equalsIgnoreCase("unit"))
                            I18ntool.systemout.printf("Leveraging ... %,6d units left. \r", i18nFile.size() - strictCount);
                        else if (I18ntool.progressChar.equalsIgnoreCase("percent"))
                            I18ntool.systemout.printf("Leveraging ... %3d %% left. \r", (i18nFile.size() - strictCount) * 100 / i18nFile.size());
                        else
                        {
                            // Each printed character stands for progressCount percent. With
                            // progressCount 2, 500 units and 250 done, 250 * 100 / 2 / 500 = 25
                            // characters are due, and only those beyond displayCount are printed.
                            int len = strictCount * 100 / I18ntool.progressCount / i18nFile.size();
                            for (int count = displayCount; count < len; count++)
                                I18ntool.systemout.print(I18ntool.progressChar);
                            displayCount = len;
                        }
                    }
                }
                else // isLeverageable is true
                {
                    // Records which secondary file the unit was tried against; the report starts a
                    // new footer whenever this index changes between neighbouring units.
                    iTU.setTMindex(tmIndex);

                    // *****************************************
                    // start leverage process here
                    // *****************************************

                    if (!isEnhancedAgain)
                    {

                        // $start leverage$

                        if (I18ntool.matchingLevel[tmIndex] == MatchingMethod.FULL)
                            secondaryIndex = secondaryFile.findByFull(iTU);
                        else if (I18ntool.matchingLevel[tmIndex] == MatchingMethod.FILEID)
                            secondaryIndex = secondaryFile.findByFileID(iTU);
                        else if (I18ntool.matchingLevel[tmIndex] == MatchingMethod.FILE)
                            secondaryIndex = secondaryFile.findByFile(iTU);
                        else if (I18ntool.matchingLevel[tmIndex] == MatchingMethod.FILESEQ)
                            secondaryIndex = secondaryFile.findByFileSEQ(iTU);
                        else if (I18ntool.matchingLevel[tmIndex] == MatchingMethod.FILETARGET)
                            secondaryIndex = secondaryFile.findByFileTARGET(iTU);
                        else if (I18ntool.matchingLevel[tmIndex] == MatchingMethod.ID)
                            secondaryIndex = secondaryFile.findByID(iTU);
                        else if (I18ntool.matchingLevel[tmIndex] == MatchingMethod.SEQ)
                            secondaryIndex = secondaryFile.findBySEQ(iTU);
                        else if (I18ntool.matchingLevel[tmIndex] == MatchingMethod.TARGET)
                            secondaryIndex = secondaryFile.findByTarget(iTU);
                        else if (I18ntool.matchingLevel[tmIndex] == MatchingMethod.ENHANCED)
                            secondaryIndex = secondaryFile.findByEnhanced(iTU);
                        else if (I18ntool.matchingLevel[tmIndex] == MatchingMethod.CROSSTARGET)
                            secondaryIndex = secondaryFile.findByCrossTarget(iTU);

                        else if (I18ntool.matchingLevel[tmIndex] == MatchingMethod.TARGETID)
                            secondaryIndex = secondaryFile.findByTargetID(iTU);
                        else if (I18ntool.matchingLevel[tmIndex] == MatchingMethod.CONTEXT)
                            secondaryIndex = secondaryFile.findByContext(iTU);

                        else if (I18ntool.matchingLevel[tmIndex] == MatchingMethod.NOFILE)
                            secondaryIndex = secondaryFile.findByNoFile(iTU);
                        else if (I18ntool.matchingLevel[tmIndex] == MatchingMethod.NOID)
                            secondaryIndex = secondaryFile.findByNoID(iTU);
                        else if (I18ntool.matchingLevel[tmIndex] == MatchingMethod.NORULE)
                            secondaryIndex = secondaryFile.findByNoRule(iTU);
                        else if (I18ntool.matchingLevel[tmIndex] == MatchingMethod.NORULESEQ)
                            secondaryIndex = secondaryFile.findByNoRuleSeq(iTU);
                        else if (I18ntool.matchingLevel[tmIndex] == MatchingMethod.NOSEQ)
                            secondaryIndex = secondaryFile.findByNoSeq(iTU);
                        else if (I18ntool.matchingLevel[tmIndex] == MatchingMethod.NOTARGET)
                            secondaryIndex = secondaryFile.findByNoTarget(iTU);

                        else if (I18ntool.matchingLevel[tmIndex] == MatchingMethod.REPLACEFULL)
                            secondaryIndex = secondaryFile.findByReplaceFull(iTU);

                        // $end leverage$

                    }

                    // secondaryIndex stays -1 for a revisit, because no lookup runs, and also when
                    // no method branch above applies; either way the unit goes to the no-match
                    // branch below.
                    if (secondaryIndex >= 0)
                    {
                        sTU = secondaryFile.get(secondaryIndex);

                        // SAME_STRING means the secondary translation equals this unit's own
                        // target text and no penalty applies. Otherwise an exact lookup is
                        // recorded as nn_MATCHING at 100 minus the penalty, so a penalty of 5
                        // gives 95.
                        if (sTU.getReplaceText().equals(iTU.getTargetText()) && I18ntool.penaltyPercent[tmIndex] == 0)
                            iTU.setStatusFromPreviousLStatus(new TranslationUnitStatus(STATUS.SAME_STRING, I18ntool.matchingLevel[tmIndex], 100),
                                    sTU.LinguistStatus);
                        else
                            iTU.setStatusFromPreviousLStatus(new TranslationUnitStatus(STATUS.nn_MATCHING, I18ntool.matchingLevel[tmIndex], 100 - I18ntool.penaltyPercent[tmIndex]),
                                    sTU.LinguistStatus);

                        if (I18ntool.matchingLevel[tmIndex] == MatchingMethod.CONTEXT)
                        {
                            // Finds the secondary target inside this unit's target, ignoring case,
                            // and keeps the text around it. Target "Click Save now" with secondary
                            // target "save" gives prefix "Click " and suffix " now" around the
                            // secondary replace text. The greedy prefix picks the last occurrence.
                            // '.' does not cross line breaks, so a multi-line target finds no
                            // match and its replace text is not changed.
                            Matcher matcherContext = Pattern.compile("(?i)\\A(.*)(" + Pattern.quote(sTU.getTargetText()) + ")(.*)\\z").matcher(iTU.getTargetText());
                            if (matcherContext.find())
                            {
                                iTU.setReplaceText(sTU.getReplaceText());

                                if (matcherContext.group(1) != null)
                                    iTU.setReplaceText(matcherContext.group(1) + iTU.getReplaceText());
                                if (matcherContext.group(3) != null)
                                    iTU.setReplaceText(iTU.getReplaceText() + matcherContext.group(3));
                            }
                        }
                        else
                            iTU.setReplaceText(sTU.getReplaceText());

                        // The matched unit's memo text, IParam and TM name are passed on; a blank
                        // TM name falls back to this secondary file's name.
                        iTU.inheritMemoText(sTU.getMemoText());
                        iTU.setIParam(sTU.getIParam());
                        iTU.setTM(sTU.getTM());
                        if (iTU.getTM().length() == 0)
                            iTU.setTM(I18ntool.secondaryFilename[tmIndex]);

                        // LUB joins the matched unit's PMF key, the tool version, the host name
                        // and the TM name with " / ".
                        iTU.setLUB(sTU.getPMFkey() + " / i18ntool v" + I18ntool.version + " / " + I18ntool.hostname + " / " + iTU.getTM());

                        if (I18ntool.progressCount > 0)
                        {
                            strictCount++;

                            if (I18ntool.progressChar.equalsIgnoreCase("unit"))
                                I18ntool.systemout.printf("Leveraging ... %,6d units left. \r", i18nFile.size() - strictCount);
                            else if (I18ntool.progressChar.equalsIgnoreCase("percent"))
                                I18ntool.systemout.printf("Leveraging ... %3d %% left. \r", (i18nFile.size() - strictCount) * 100 / i18nFile.size());
                            else
                            {
                                int len = strictCount * 100 / I18ntool.progressCount / i18nFile.size();
                                for (int count = displayCount; count < len; count++)
                                    I18ntool.systemout.print(I18ntool.progressChar);
                                displayCount = len;
                            }
                        }

                    }
                    // *****************************************
                    // endger process here
                    // *****************************************
                    else // no perfect source found
                    {
                        // A first attempt without an exact match is reset to NEW at 0 percent,
                        // keeping its linguist status. A revisit keeps its earlier partial status,
                        // which the worker needs to recognise it.
                        if (!isEnhancedAgain)
                        {
                            iTU.setStatusFromPreviousLStatus(new TranslationUnitStatus(STATUS.NEW, I18ntool.matchingLevel[tmIndex], 0), iTU.LinguistStatus);
                        }

                        // A fuzzy search is queued only when the threshold is below 100 and the
                        // method is not among those listed; otherwise the unit is finished here
                        // and only the progress count moves.
                        if (I18ntool.fuzzyPercent[tmIndex] != 100 &&
                            I18ntool.matchingLevel[tmIndex] != MatchingMethod.FILEID &&
                            I18ntool.matchingLevel[tmIndex] != MatchingMethod.FILE &&
                            I18ntool.matchingLevel[tmIndex] != MatchingMethod.FILESEQ &&
                            I18ntool.matchingLevel[tmIndex] != MatchingMethod.ID &&
                            I18ntool.matchingLevel[tmIndex] != MatchingMethod.SEQ &&
                            I18ntool.matchingLevel[tmIndex] != MatchingMethod.NOTARGET) // these methods do not do nn% matching
                        {
                            // Queues the index on the first worker whose backlog is at most the
                            // integer average. Backlogs 3, 1, 2 and 2 total 8 with average 2, so
                            // the second worker gets it. Only this thread adds to queues, so
                            // backlogs can only shrink between the two loops, and the least-loaded
                            // worker passes the test.
                            int activeCount = 0;
                            for (int i = 0; i < I18ntool.NumberOfProcessors; i++)
                            {
                                activeCount += fuzzyArray[i].activeQueueCount();
                            }

                            for (int i = 0; i < I18ntool.NumberOfProcessors; i++)
                            {
                                if (fuzzyArray[i].activeQueueCount() <= activeCount / I18ntool.NumberOfProcessors)
                                {
                                    fuzzyArray[i].addQueue(i18nIndex);
                                    break;
                                }
                            }
                        }
                        else
                        {
                            if (I18ntool.progressCount > 0)
                            {
                                strictCount++;

                                if (I18ntool.progressChar.equalsIgnoreCase("unit"))
                                    I18ntool.systemout.printf("Leveraging ... %,6d units left. \r", i18nFile.size() - strictCount);
                                else if (I18ntool.progressChar.equalsIgnoreCase("percent"))
                                    I18ntool.systemout.printf("Leveraging ... %3d %% left. \r", (i18nFile.size() - strictCount) * 100 / i18nFile.size());
                                else
                                {
                                    int len = strictCount * 100 / I18ntool.progressCount / i18nFile.size();
                                    for (int count = displayCount; count < len; count++)
                                        I18ntool.systemout.print(I18ntool.progressChar);
                                    displayCount = len;
                                }
                            }
                        }
                    }
                }
            }

            // Waits for every worker's queue to empty, polling twice a second and redrawing
            // progress from the remaining backlog. The newline is printed in the pass that sees a
            // count of zero, just before the loop ends.
            fuzzyLeverageTime -= System.currentTimeMillis();
            int activeCount;
            int prevActiveCount = 0;
            while (true)
            {
                activeCount = 0;
                for (int i = 0; i < I18ntool.NumberOfProcessors; i++)
                {
                    activeCount += fuzzyArray[i].activeQueueCount();
                }

                try
                {
                    if (I18ntool.progressCount > 0)
                    {
                        if (I18ntool.progressChar.equalsIgnoreCase("unit"))
                            I18ntool.systemout.printf("Leveraging ... %,6d units left. \r", activeCount);
                        else if (I18ntool.progressChar.equalsIgnoreCase("percent"))
                            I18ntool.systemout.printf("Leveraging ... %3d %% left. \r", activeCount * 100 / i18nFile.size());
                        else
                        {
                            // The bar counts finished units. With 500 units, 100 left and
                            // progressCount 2, (500 - 100) * 100 / 2 / 500 = 40 characters are
                            // due.
                            int len = (i18nFile.size() - activeCount) * 100 / I18ntool.progressCount / i18nFile.size();
                            for (int count = displayCount; count < len; count++)
                                I18ntool.systemout.print(I18ntool.progressChar);
                            displayCount = len;
                        }

                        if (activeCount == 0)
                            I18ntool.systemout.println();
                    }

                    Thread.sleep(500);
                }
                catch (InterruptedException e)
                {
                    // An interrupt during the sleep ends the job as an I18ntoolException carrying
                    // the interrupt's message.
                    throw new I18ntoolException(-1, e.getMessage());
                }

                if (activeCount == 0)
                    break;
            }

            // stop all threads
            for (int i = 0; i < I18ntool.NumberOfProcessors; i++)
            {
                // Every queue is empty at this point, so stopping the workers drops no unit.
                fuzzyArray[i].stopRunning();
            }

            // A unit that failed in a worker ends the run once every worker is stopped.
            for (int i = 0; i < I18ntool.NumberOfProcessors; i++)
            {
                // Only the first worker with a recorded failure is reported, and for that worker
                // only its latest failure, since each new failure overwrites the field.
                if (fuzzyArray[i].failure != null)
                    throw new I18ntoolException(-1, fuzzyArray[i].failure.toString());
            }

            // fuzzyLeverageTime covers only the wait for the workers; the time printed for 100%
            // matching is leverageTime minus it.
            fuzzyLeverageTime += System.currentTimeMillis();

            // $end leverage$
            leverageTime += System.currentTimeMillis();
        }

        // create an leverage report
        reportingTime = System.currentTimeMillis();

        // Creates missing parent directories and makes an existing file writable before opening it
        // as UTF-8; any failure becomes an I18ntoolException. With an empty reportFilename no
        // report is written, but the counts below are still made for the console summary.
        if (I18ntool.reportFilename.length() > 0)
        {
            try
            {
                File f = new File(I18ntool.reportFilename);
                if (f.getParentFile() != null)
                {
                    File newDir = new File(f.getParentFile().getAbsolutePath());
                    if (!newDir.exists())
                        newDir.mkdirs();
                }

                if (f.exists())
                    f.setWritable(true);

                outf = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(I18ntool.reportFilename), "UTF-8")));
            }
            catch (Exception e)
            {
                throw new I18ntoolException(-1, e.getMessage());
            }
        }

        // Sorting keeps the units of one file together. The header, footer and file-total tests
        // below compare each unit only with its neighbours, so they depend on this order.
        i18nFile.sortByFile();

        // #define
        final int S_UNIT        =  0;
        // Row S_UNIT counts units and row S_WC sums getWC() values, printed as words. Columns 0 to
        // 3 are leverage statuses and 4 to 11 linguist statuses, so one unit adds to at most one
        // column of each kind.
        final int S_WC          =  1;
        final int S_NEW         =  0;
        final int S_FUZZY     =  1;
        final int S_PERFECT     =  2;
        final int S_SAME        =  3;
        //
        final int L_SIGNED      =  4;
        final int L_PERFECT     =  5;
        final int L_100REV      =  6;
        final int L_nnREV       =  7;
        final int L_TREV        =  8;
        final int L_PROP        =  9;
        final int L_MTED        = 10;
        final int L_UNTRANS     = 11;

        // Three levels of the same 2 x 12 table. countTM collects a run of units that share a file
        // and a secondary-file index; at each footer it is added into countFile and zeroed, and at
        // each file end countFile is added into countBatch and zeroed.
        int[][] countTM    = {{0,0,0,0,0,0,0,0,0,0,0,0}, {0,0,0,0,0,0,0,0,0,0,0,0}};
        int[][] countFile  = {{0,0,0,0,0,0,0,0,0,0,0,0}, {0,0,0,0,0,0,0,0,0,0,0,0}};
        int[][] countBatch = {{0,0,0,0,0,0,0,0,0,0,0,0}, {0,0,0,0,0,0,0,0,0,0,0,0}};

        if (I18ntool.reportFilename.length() > 0)
        {
            // output report header
            outf.println();
            outf.println("General Options:");
            // Prints the FILE, LSTATUS and STATUS patterns of each filter map that has them, on
            // one line per map.
            outf.print("- Primary   filter: "); if (!I18ntool.primaryFilterMap .isEmpty()) { if (I18ntool.primaryFilterMap .containsKey("FILE"))    { outf.printf(" FILE(%s)"   , I18ntool.primaryFilterMap .get("FILE") .pattern()); } if (I18ntool.primaryFilterMap .containsKey("LSTATUS")) { outf.printf(" LSTATUS(%s)", I18ntool.primaryFilterMap .get("LSTATUS").pattern()); } if (I18ntool.primaryFilterMap .containsKey("STATUS"))  { outf.printf(" STATUS(%s)" , I18ntool.primaryFilterMap .get("STATUS") .pattern()); } }
            outf.println();
            outf.print("- Secondary filter: "); if (!I18ntool.secondaryFilterMap.isEmpty()) { if (I18ntool.secondaryFilterMap.containsKey("FILE"))    { outf.printf(" FILE(%s)"   , I18ntool.secondaryFilterMap.get("FILE") .pattern()); } if (I18ntool.secondaryFilterMap.containsKey("LSTATUS")) { outf.printf(" LSTATUS(%s)", I18ntool.secondaryFilterMap.get("LSTATUS").pattern()); } if (I18ntool.secondaryFilterMap.containsKey("STATUS"))  { outf.printf(" STATUS(%s)" , I18ntool.secondaryFilterMap.get("STATUS") .pattern()); } }
            outf.println();

            outf.println();
            outf.println("Selected Source Files:");
            // Each file is listed once, at the last unit of its run, provided that unit's getWC()
            // is positive.
            for (int i18nIndex = 0; i18nIndex < i18nFile.size(); i18nIndex++)
            {
                iTU = i18nFile.get(i18nIndex);

                if (iTU.getWC() > 0)
                    if (i18nIndex == i18nFile.size() - 1 || !iTU.getFilename().equals(i18nFile.get(i18nIndex + 1).getFilename()))
                        outf.printf("    %s\r\n", iTU.getFilename());
            }

            outf.println();
            for (tmIndex = 0; tmIndex < I18ntool.secondaryFilename.length; tmIndex++)
            {
                outf.printf("Selected Translation Memories:  %s\r\n", I18ntool.secondaryFilename[tmIndex]);
                outf.printf("    Matching method:            %s\r\n", I18ntool.matchingLevel[tmIndex]);
                outf.printf("    Minimum match percentage:   %s%%\r\n\r\n", I18ntool.fuzzyPercent[tmIndex]);
            }
            outf.println();
            outf.println("Starting leverage process....");
            outf.println();
        }

        // make report with sorted primary files
        for (int i18nIndex = 0; i18nIndex < i18nFile.size(); i18nIndex++)
        {
            iTU = i18nFile.get(i18nIndex);

            // Units without a positive getWC() are left out of every count.
            if (iTU.getWC() > 0)
            {
                if (iTU.LeverageStatus.status == STATUS.NEW)
                {
                    countTM[S_WC  ][S_NEW] += iTU.getWC();
                    countTM[S_UNIT][S_NEW] += 1;
                }
                else if (iTU.LeverageStatus.status == STATUS.nn_MATCHING)
                {
                    // Any percent other than 100 lands in the fuzzy column, including exact
                    // lookups recorded with a penalty.
                    if (iTU.LeverageStatus.percent == 100)
                    {
                        countTM[S_WC  ][S_PERFECT] += iTU.getWC();
                        countTM[S_UNIT][S_PERFECT] += 1;
                    }
                    else
                    {
                        countTM[S_WC  ][S_FUZZY] += iTU.getWC();
                        countTM[S_UNIT][S_FUZZY] += 1;
                    }
                }
                else if (iTU.LeverageStatus.status == STATUS.SAME_STRING)
                {
                    countTM[S_WC  ][S_SAME] += iTU.getWC();
                    countTM[S_UNIT][S_SAME] += 1;
                }

                if (iTU.LinguistStatus.lstatus == LSTATUS.SIGNED_OFF)
                {
                    countTM[S_WC  ][L_SIGNED] += iTU.getWC();
                    countTM[S_UNIT][L_SIGNED] += 1;
                }

                if (iTU.LinguistStatus.lstatus == LSTATUS.PERFECT_MATCHING)
                {
                    countTM[S_WC  ][L_PERFECT] += iTU.getWC();
                    countTM[S_UNIT][L_PERFECT] += 1;
                }

                if (iTU.LinguistStatus.lstatus == LSTATUS.nn_FOR_REVIEW)
                {
                    // A 100 percent nn_FOR_REVIEW goes to L_100REV; it is part of the totals but
                    // has no report line of its own.
                    if (iTU.LinguistStatus.percent == 100)
                    {
                        countTM[S_WC  ][L_100REV] += iTU.getWC();
                        countTM[S_UNIT][L_100REV] += 1;
                    }
                    else
                    {
                        countTM[S_WC  ][L_nnREV] += iTU.getWC();
                        countTM[S_UNIT][L_nnREV] += 1;
                    }
                }

                if (iTU.LinguistStatus.lstatus == LSTATUS.TRANSLATED_FOR_REVIEW)
                {
                        countTM[S_WC  ][L_TREV] += iTU.getWC();
                        countTM[S_UNIT][L_TREV] += 1;
                }

                if (iTU.LinguistStatus.lstatus == LSTATUS.UNTRANSLATED)
                {
                    countTM[S_WC  ][L_UNTRANS] += iTU.getWC();
                    countTM[S_UNIT][L_UNTRANS] += 1;
                }

                if (iTU.LinguistStatus.lstatus == LSTATUS.MTed)
                {
                    countTM[S_WC  ][L_MTED] += iTU.getWC();
                    countTM[S_UNIT][L_MTED] += 1;
                }

                if (iTU.LinguistStatus.lstatus == LSTATUS.EDITOR_LEVERAGED)
                {
                    countTM[S_WC  ][L_PROP] += iTU.getWC();
                    countTM[S_UNIT][L_PROP] += 1;
                }
            }

            // Header for Reporting (For each File)
            if (I18ntool.reportFilename.length() > 0 && (i18nIndex == 0 || !iTU.getFilename().equals(i18nFile.get(i18nIndex - 1).getFilename())))
            {
                outf.printf("File : %s\r\n\r\n", iTU.getFilename());
            }

            // Footer for Reporting
            if (i18nIndex == i18nFile.size() - 1 || !iTU.getFilename().equals(i18nFile.get(i18nIndex + 1).getFilename()) || iTU.getTMindex() != i18nFile.get(i18nIndex + 1).getTMindex())
            {
                // A footer closes the run when the next unit belongs to another file or another
                // secondary-file index, or when this is the last unit. Testing the last-unit case
                // first keeps the index + 1 lookups in range.
                if (I18ntool.reportFilename.length() > 0)
                {
                    outf.printf("    TM : %s\r\n\r\n", I18ntool.secondaryFilename[iTU.getTMindex()]);
                    outf.printf("        Leverage Status:\r\n");
                    outf.printf("            100%% matching:                %,7d units %,9d words\r\n", countTM[S_UNIT][S_PERFECT], countTM[S_WC][S_PERFECT]);
                    // The fuzzy line appears only when that secondary file's threshold is below
                    // 100, since a threshold of 100 queues no fuzzy search.
                    if (I18ntool.fuzzyPercent[iTU.getTMindex()] < 100)
                        outf.printf("            %2d%%-99%% matching:             %,7d units %,9d words\r\n", I18ntool.fuzzyPercent[iTU.getTMindex()], countTM[S_UNIT][S_FUZZY], countTM[S_WC][S_FUZZY]);
                    outf.printf("            Same Strings:                 %,7d units %,9d words\r\n", countTM[S_UNIT][S_SAME], countTM[S_WC][S_SAME]);
                    outf.printf("            Totals:                       %,7d units %,9d words\r\n",
                            countTM[S_UNIT][S_PERFECT] + countTM[S_UNIT][S_FUZZY] + countTM[S_UNIT][S_SAME],
                            countTM[S_WC][S_PERFECT] + countTM[S_WC][S_FUZZY] + countTM[S_WC][S_SAME]);
                    outf.printf("\r\n");

                    outf.printf("        Linguist Status:\r\n");
                    outf.printf("            Signed Off:                   %,7d units %,9d words\r\n", countTM[S_UNIT][L_SIGNED], countTM[S_WC][L_SIGNED]);
                    outf.printf("            100%% Match:                   %,7d units %,9d words\r\n", countTM[S_UNIT][L_PERFECT], countTM[S_WC][L_PERFECT]);
                    if (I18ntool.fuzzyPercent[iTU.getTMindex()] < 100)
                        outf.printf("            Fuzzy(nn%%):                   %,7d units %,9d words\r\n", countTM[S_UNIT][L_nnREV], countTM[S_WC][L_nnREV]);
                    outf.printf("            Translated: For Review:       %,7d units %,9d words\r\n", countTM[S_UNIT][L_TREV], countTM[S_WC][L_TREV]);
                    outf.printf("            Propagated(nn%%): For Review:  %,7d units %,9d words\r\n", countTM[S_UNIT][L_PROP], countTM[S_WC][L_PROP]);
                    outf.printf("            MTed:                         %,7d units %,9d words\r\n", countTM[S_UNIT][L_MTED], countTM[S_WC][L_MTED]);
                    outf.printf("            Untranslated:                 %,7d units %,9d words\r\n", countTM[S_UNIT][L_UNTRANS], countTM[S_WC][L_UNTRANS]);
                    outf.printf("            Totals:                       %,7d units %,9d words\r\n",
                            countTM[S_UNIT][L_SIGNED] + countTM[S_UNIT][L_PERFECT] + countTM[S_UNIT][L_100REV] + countTM[S_UNIT][L_nnREV] + countTM[S_UNIT][L_TREV] + countTM[S_UNIT][L_PROP] + countTM[S_UNIT][L_MTED] + countTM[S_UNIT][L_UNTRANS],
                            countTM[S_WC][L_SIGNED] + countTM[S_WC][L_PERFECT] + countTM[S_WC][L_100REV] + countTM[S_WC][L_nnREV] + countTM[S_WC][L_TREV] + countTM[S_WC][L_PROP] + countTM[S_WC][L_MTED] + countTM[S_WC][L_UNTRANS]);

                    outf.printf("\r\n\r\n");
                }

                // copy to the next array
                for (int ix = 0; ix < 2; ix++)
                    for (int iy = 0; iy < 12; iy++)
                    {
                        // Adds the run's counts into the file totals and zeroes countTM for the
                        // next run.
                        countFile[ix][iy] += countTM[ix][iy];
                        countTM[ix][iy] = 0;
                    }

            }

            if ((i18nIndex == i18nFile.size() - 1 || !iTU.getFilename().equals(i18nFile.get(i18nIndex + 1).getFilename())) &&
                countFile[S_UNIT][S_PERFECT] + countFile[S_UNIT][S_FUZZY] + countFile[S_UNIT][S_SAME] + countFile[S_UNIT][S_NEW] > 0)
            {
                // File totals are printed only when the file had units in a leverage-status
                // column. The New line appears only here, because New units are counted in the
                // runs but not shown in their footers.
                if (I18ntool.reportFilename.length() > 0)
                {
                    outf.printf("    New File Statistics :\r\n\r\n");
                    outf.printf("        Leverage Status:\r\n");
                    outf.printf("            100%% matching:                %,7d units %,9d words\r\n", countFile[S_UNIT][S_PERFECT], countFile[S_WC][S_PERFECT]);
                    // The threshold shown is that of the last unit's secondary file.
                    if (I18ntool.fuzzyPercent[iTU.getTMindex()] < 100)
                        outf.printf("            %2d%%-99%% matching:             %,7d units %,9d words\r\n", I18ntool.fuzzyPercent[iTU.getTMindex()], countFile[S_UNIT][S_FUZZY], countFile[S_WC][S_FUZZY]);
                    outf.printf("            Same Strings:                 %,7d units %,9d words\r\n", countFile[S_UNIT][S_SAME], countFile[S_WC][S_SAME]);
                    outf.printf("            New:                          %,7d units %,9d words\r\n", countFile[S_UNIT][S_NEW], countFile[S_WC][S_NEW]);
                    outf.printf("            Totals:                       %,7d units %,9d words\r\n",
                            countFile[S_UNIT][S_PERFECT] + countFile[S_UNIT][S_FUZZY] + countFile[S_UNIT][S_SAME] + countFile[S_UNIT][S_NEW],
                            countFile[S_WC][S_PERFECT] + countFile[S_WC][S_FUZZY] + countFile[S_WC][S_SAME] + countFile[S_WC][S_NEW]);

                    outf.printf("\r\n");

                    outf.printf("        Linguist Status:\r\n");
                    outf.printf("            Signed Off:                   %,7d units %,9d words\r\n", countFile[S_UNIT][L_SIGNED], countFile[S_WC][L_SIGNED]);
                    outf.printf("            100%% Match:                   %,7d units %,9d words\r\n", countFile[S_UNIT][L_PERFECT], countFile[S_WC][L_PERFECT]);
                    if (I18ntool.fuzzyPercent[iTU.getTMindex()] < 100)
                        outf.printf("            Fuzzy(nn%%):                   %,7d units %,9d words\r\n", countFile[S_UNIT][L_nnREV], countFile[S_WC][L_nnREV]);
                    outf.printf("            Translated: For Review:       %,7d units %,9d words\r\n", countFile[S_UNIT][L_TREV], countFile[S_WC][L_TREV]);
                    outf.printf("            Propagated(nn%%): For Review:  %,7d units %,9d words\r\n", countFile[S_UNIT][L_PROP], countFile[S_WC][L_PROP]);
                    outf.printf("            MTed:                         %,7d units %,9d words\r\n", countFile[S_UNIT][L_MTED], countFile[S_WC][L_MTED]);
                    outf.printf("            Untranslated:                 %,7d units %,9d words\r\n", countFile[S_UNIT][L_UNTRANS], countFile[S_WC][L_UNTRANS]);
                    outf.printf("            Totals:                       %,7d units %,9d words\r\n",
                            countFile[S_UNIT][L_SIGNED] + countFile[S_UNIT][L_PERFECT] + countFile[S_UNIT][L_100REV] + countFile[S_UNIT][L_nnREV] + countFile[S_UNIT][L_TREV] + countFile[S_UNIT][L_PROP] + countFile[S_UNIT][L_MTED] + countFile[S_UNIT][L_UNTRANS],
                            countFile[S_WC][L_SIGNED] + countFile[S_WC][L_PERFECT] + countFile[S_WC][L_100REV] + countFile[S_WC][L_nnREV] + countFile[S_WC][L_TREV] + countFile[S_WC][L_PROP] + countFile[S_WC][L_MTED] + countFile[S_WC][L_UNTRANS]);

                    outf.printf("\r\n\r\n");
                }

                for (int ix = 0; ix < 2; ix++)
                    for (int iy = 0; iy < 12; iy++)
                    {
                        // Adds the file's counts into the batch totals and zeroes countFile for
                        // the next file.
                        countBatch[ix][iy] += countFile[ix][iy];
                        countFile [ix][iy] = 0;
                    }

            }
        }

        if (I18ntool.reportFilename.length() > 0)
        {
            // Batch Statistics
            outf.println();
            outf.println(".....leverage process completed");
            outf.println();
            outf.println("Batch Statistics:");
            outf.println();
            outf.printf("     Leverage Status:\r\n");
            outf.printf("         100%% matching:                   %,7d units %,9d words\r\n", countBatch[S_UNIT][S_PERFECT], countBatch[S_WC][S_PERFECT]);
            outf.printf("         nn%% matching:                    %,7d units %,9d words\r\n", countBatch[S_UNIT][S_FUZZY], countBatch[S_WC][S_FUZZY]);
            outf.printf("         Same Strings:                    %,7d units %,9d words\r\n", countBatch[S_UNIT][S_SAME], countBatch[S_WC][S_SAME]);
            outf.printf("         New:                             %,7d units %,9d words\r\n", countBatch[S_UNIT][S_NEW], countBatch[S_WC][S_NEW]);
            outf.printf("         Totals:                          %,7d units %,9d words\r\n",
                    countBatch[S_UNIT][S_PERFECT] + countBatch[S_UNIT][S_FUZZY] + countBatch[S_UNIT][S_SAME] + countBatch[S_UNIT][S_NEW],
                    countBatch[S_WC][S_PERFECT] + countBatch[S_WC][S_FUZZY] + countBatch[S_WC][S_SAME] + countBatch[S_WC][S_NEW]);

            outf.printf("\r\n");

            outf.printf("     Linguist Status:\r\n");
            outf.printf("         Signed Off:                      %,7d units %,9d words\r\n", countBatch[S_UNIT][L_SIGNED], countBatch[S_WC][L_SIGNED]);
            outf.printf("         100%% Match:                      %,7d units %,9d words\r\n", countBatch[S_UNIT][L_PERFECT], countBatch[S_WC][L_PERFECT]);
            outf.printf("         Fuzzy(nn%%):                      %,7d units %,9d words\r\n", countBatch[S_UNIT][L_nnREV], countBatch[S_WC][L_nnREV]);
            outf.printf("         Translated: For Review:          %,7d units %,9d words\r\n", countBatch[S_UNIT][L_TREV], countBatch[S_WC][L_TREV]);
            outf.printf("         Propagated(nn%%): For Review:     %,7d units %,9d words\r\n", countBatch[S_UNIT][L_PROP], countBatch[S_WC][L_PROP]);
            outf.printf("         MTed:                            %,7d units %,9d words\r\n", countBatch[S_UNIT][L_MTED], countBatch[S_WC][L_MTED]);
            outf.printf("         Untranslated:                    %,7d units %,9d words\r\n", countBatch[S_UNIT][L_UNTRANS], countBatch[S_WC][L_UNTRANS]);
            outf.printf("         Totals:                          %,7d units %,9d words\r\n",
                    countBatch[S_UNIT][L_SIGNED] + countBatch[S_UNIT][L_PERFECT] + countBatch[S_UNIT][L_100REV] + countBatch[S_UNIT][L_nnREV] + countBatch[S_UNIT][L_TREV] + countBatch[S_UNIT][L_PROP] + countBatch[S_UNIT][L_MTED] + countBatch[S_UNIT][L_UNTRANS],
                    countBatch[S_WC][L_SIGNED] + countBatch[S_WC][L_PERFECT] + countBatch[S_WC][L_100REV] + countBatch[S_WC][L_nnREV] + countBatch[S_WC][L_TREV] + countBatch[S_WC][L_PROP] + countBatch[S_WC][L_MTED] + countBatch[S_WC][L_UNTRANS]);

            outf.printf("\r\n\r\n");
        }

        reportingTime = System.currentTimeMillis() - reportingTime;

        // ---------------------------------------------------------------------------------------------
        // Finally, we write back the Data file
        // ---------------------------------------------------------------------------------------------
        writingDatafileTime = System.currentTimeMillis();

        // close receives the first secondary file's method and dataFilterMap. The report stays
        // open until after this, so its footer can include the elapsed time up to here.
        i18nFile.close(I18ntool.matchingLevel[0], I18ntool.dataFilterMap);

        writingDatafileTime = System.currentTimeMillis() - writingDatafileTime;

        // write report footer
        if (I18ntool.reportFilename.length() > 0)
        {
            try
            {
                outf.printf("-----------------------------------------\r\n");
                outf.printf("%s version = %s\r\n", I18ntool.toolname, I18ntool.version);
                outf.printf("Copyright (C) 2007-2016 Example Corp. All rights reserved.");
                // Measured from I18ntool.startuptime, so it covers the whole run, not only this
                // constructor.
                outf.printf("\r\nElapsed time = %,d ms.\r\n", System.currentTimeMillis() - I18ntool.startuptime);
                outf.printf("-----------------------------------------\r\n");

                outf.close();
            }
            catch (Exception e)
            {
                throw new I18ntoolException(-1, e.getMessage());
            }
        }

        I18ntool.systemout.printf("\r\nElapsed time = %,d ms.\r\n", System.currentTimeMillis() - I18ntool.startuptime);

        I18ntool.systemout.printf("\r\n");
        I18ntool.systemout.printf("    Reading time (primary)   = %,9d ms.\r\n", readingPrimaryTime);
        I18ntool.systemout.printf("    Reading time (secondary) = %,9d ms.\r\n", readingSecondaryTime);
        I18ntool.systemout.printf("    Leveraging time          = %,9d ms.\r\n", leverageTime);
        // The time outside the wait for the workers is shown as 100% matching time, and the wait
        // itself as nn% matching time.
        I18ntool.systemout.printf("        (for 100%% Matching   = %,9d ms.)\r\n", leverageTime - fuzzyLeverageTime);
        I18ntool.systemout.printf("        (for nn%%  Matching   = %,9d ms.)\r\n", fuzzyLeverageTime);
        I18ntool.systemout.printf("    Reporting time           = %,9d ms.\r\n", reportingTime);
        I18ntool.systemout.printf("    Writing time (data)      = %,9d ms.\r\n", writingDatafileTime);

        I18ntool.systemout.printf(I18ntool.getMemoryInfo());

        I18ntool.systemout.printf("\r\n");
        I18ntool.systemout.printf("Leverage Statistics:\r\n");
        I18ntool.systemout.printf("\r\n");
        I18ntool.systemout.printf("     Leverage Status:\r\n");
        // The console summary repeats the batch totals written to the report, so it appears even
        // when no report file was requested.
        I18ntool.systemout.printf("         100%% Matching:                %,7d units %,9d words\r\n", countBatch[S_UNIT][S_PERFECT], countBatch[S_WC][S_PERFECT]);
        I18ntool.systemout.printf("         nn%% Matching:                 %,7d units %,9d words\r\n", countBatch[S_UNIT][S_FUZZY  ], countBatch[S_WC][S_FUZZY  ]);
        I18ntool.systemout.printf("         Same Strings:                 %,7d units %,9d words\r\n", countBatch[S_UNIT][S_SAME   ], countBatch[S_WC][S_SAME   ]);
        I18ntool.systemout.printf("         New:                          %,7d units %,9d words\r\n", countBatch[S_UNIT][S_NEW    ], countBatch[S_WC][S_NEW    ]);
        I18ntool.systemout.printf("\r\n");
        I18ntool.systemout.printf("         TOTAL                         %,7d units %,9d words\r\n", countBatch[S_UNIT][S_PERFECT] + countBatch[S_UNIT][S_FUZZY  ] + countBatch[S_UNIT][S_SAME   ] + countBatch[S_UNIT][S_NEW], countBatch[S_WC][S_PERFECT] + countBatch[S_WC][S_FUZZY  ] + countBatch[S_WC][S_SAME   ] + countBatch[S_WC][S_NEW]);

        I18ntool.systemout.printf("\r\n");

        I18ntool.systemout.printf("     Linguist Status:\r\n");
        I18ntool.systemout.printf("         Signed Off:                   %,7d units %,9d words\r\n", countBatch[S_UNIT][L_SIGNED ], countBatch[S_WC][L_SIGNED ]);
        I18ntool.systemout.printf("         100%% Match:                   %,7d units %,9d words\r\n", countBatch[S_UNIT][L_PERFECT], countBatch[S_WC][L_PERFECT]);
        I18ntool.systemout.printf("         Fuzzy(nn%%):                   %,7d units %,9d words\r\n", countBatch[S_UNIT][L_nnREV   ], countBatch[S_WC][L_nnREV   ]);
        I18ntool.systemout.printf("         Translated: For Review:       %,7d units %,9d words\r\n", countBatch[S_UNIT][L_TREV   ], countBatch[S_WC][L_TREV   ]);
        I18ntool.systemout.printf("         Propagated(nn%%): For Review:  %,7d units %,9d words\r\n", countBatch[S_UNIT][L_PROP   ], countBatch[S_WC][L_PROP   ]);
        I18ntool.systemout.printf("         MTed:                         %,7d units %,9d words\r\n", countBatch[S_UNIT][L_MTED   ], countBatch[S_WC][L_MTED   ]);
        I18ntool.systemout.printf("         Untranslated:                 %,7d units %,9d words\r\n", countBatch[S_UNIT][L_UNTRANS], countBatch[S_WC][L_UNTRANS]);
        I18ntool.systemout.printf("\r\n");
        I18ntool.systemout.printf("         TOTAL                         %,7d units %,9d words\r\n",
                                       countBatch[S_UNIT][L_SIGNED] + countBatch[S_UNIT][L_PERFECT] + countBatch[S_UNIT][L_100REV] + countBatch[S_UNIT][L_nnREV] + countBatch[S_UNIT][L_TREV] + countBatch[S_UNIT][L_PROP]  + countBatch[S_UNIT][L_MTED] + countBatch[S_UNIT][L_UNTRANS],
                                       countBatch[S_WC  ][L_SIGNED] + countBatch[S_WC  ][L_PERFECT] + countBatch[S_WC  ][L_100REV] + countBatch[S_WC  ][L_nnREV] + countBatch[S_WC  ][L_TREV] + countBatch[S_WC  ][L_PROP]  + countBatch[S_WC  ][L_MTED] + countBatch[S_WC  ][L_UNTRANS]);

        I18ntool.systemout.printf("\r\n");
    }

    /**
     * Debug routine : To show Levenshtein Dictance btw TUs
     */

    public static void debugPrint(TranslationUnit iTU, TranslationUnit sTU, int[] distance2, int maxSecondaryLength)
    {
        // Prints a distance2-style matrix as comma-separated text: a header of the secondary
        // characters, then one row per primary character with that row's distances, read at stride
        // maxSecondaryLength + 1. Commas and quotes from the text are written as quoted cells with
        // the quotes doubled, as in CSV.
        I18ntool.systemout.println("\r\nPrimaryText   = " + iTU.getTargetText() + "\r\n" +
                             "SecondaryText = " + sTU.getTargetText() + "\r\n       ");

        I18ntool.systemout.print(",,");

        for (int sIndex = 0; sIndex < sTU.getTargetText().length(); sIndex++)
        {
            if (sTU.getTargetText().charAt(sIndex) == ',')
                I18ntool.systemout.print(" \",\",");
            else if (sTU.getTargetText().charAt(sIndex) == '\"')
                I18ntool.systemout.print(" \"\"\"\",");
            else                        
                I18ntool.systemout.printf(" \"%s\",", sTU.getTargetText().charAt(sIndex));
        }
        I18ntool.systemout.printf("\r\n\r\n");

        for (int pIndex = 0; pIndex <= iTU.getTargetText().length(); pIndex++)
        {
            if (pIndex == 0)
                I18ntool.systemout.printf("  ,  ");
            else if (iTU.getTargetText().charAt(pIndex - 1) == ',')
                I18ntool.systemout.print(" \",\",");
            else if (iTU.getTargetText().charAt(pIndex - 1) == '\"')
                I18ntool.systemout.print(" \"\"\"\",");
            else                        
                I18ntool.systemout.printf(" \"%s\",  ", iTU.getTargetText().charAt(pIndex - 1));

            for (int sIndex = 0; sIndex <= sTU.getTargetText().length(); sIndex++)
                I18ntool.systemout.printf("%2d,", distance2[pIndex * (maxSecondaryLength + 1) + sIndex]);

            I18ntool.systemout.printf("\r\n");
        }
    }

    static public int Diff(String PrimaryText, String SecondaryText, int fuzzyPercent)
    {
        // Similarity from the Myers greedy difference search: the fewest insertions plus deletions
        // D that turn PrimaryText into SecondaryText, returned as (n - D) * 100 / n. Example:
        // "abc" against "abd" needs one deletion and one insertion, so D = 2 and the result is 33.
        // There is no substitution step, so a changed character costs 2.
        int n = PrimaryText.length();
        int m = SecondaryText.length();

        // null check
        if (n == 0 || m == 0)
            return 0;

        // Myers(1986) Algorithm
        // you need to determine L (the maximum edit-cost you are willing to consider). 1-fuzzyPercent of n looks like a reasonable number to me.
        // You can determine a priori which pairs of strings have edit-distances too far apart to be considered

        int L = n * (100 - fuzzyPercent) / 100;

        // Need to check if these two strings are fuzzy additional thing, because of the difference of string length
        if (m < n - L)
            return 0;
        // Example: n 20 at fuzzyPercent 80 gives L 4, so a secondary length outside 16 to 24
        // returns 0 without searching.
        if (n + L < m)
            return 0;

        // frontier[k + n + m] holds the furthest SecondaryText index reached on diagonal k = o - i;
        // offset n + m maps diagonal -(n + m), the furthest that n + m edits reach, to slot 0.
        int[] frontier = new int[2 * (n + m) + 1];

        // set offset to n + m
        int offset = n + m;

        // initializing
        frontier[1 + offset] = 0;

        // now start doing matching ...
        for (int neditdistance = 0; neditdistance <= n + m; neditdistance++)
        {
            // The diagonals reachable with D edits have the same parity as D, hence the step of 2.
            for (int k = -neditdistance; k <= neditdistance; k += 2)
            {
                // o indexes SecondaryText, i indexes PrimaryText
                int o;
                // Chooses the better predecessor: from diagonal k + 1 by stepping on in
                // PrimaryText (i grows, o unchanged), or from k - 1 by stepping on in
                // SecondaryText (o + 1). The edge diagonals take the only neighbour that exists.
                // For D = 0 and k = 0 this reads the 0 preset above.
                if (k == -neditdistance ||
                    (k != neditdistance &&
                     frontier[k - 1 + offset] < frontier[k + 1 + offset]))
                    o = frontier[k + 1 + offset];
                else
                    o = 1 + frontier[k - 1 + offset];
                int i = o - k;

                // Follows the run of equal characters, which costs no edit.
                while (i < n && o < m && PrimaryText.charAt(i) == SecondaryText.charAt(o))
                {
                    i++;
                    o++;
                }

                frontier[k + offset] = o;
                // Both strings are used up, so D is the edit count. The value is not clamped and
                // drops below zero when D exceeds n.
                if (i >= n && o >= m)
                    return (((n - neditdistance) * 100) / n);
            }
        }
        return 0;
    }

    static public int WordDistance(String[] Primary, String[] Secondary, int maxDiff, int[][] distance)
    {
        int currentDiff;
        int m, n;
        int i, j;

        // Word-level edit distance on a full (m + 1) x (n + 1) matrix, which distance must be able
        // to hold. Returns the count of matched words, m minus the distance, or 0 when either
        // array is empty or the pair is pruned.
        m = Primary.length;
        n = Secondary.length;

        // null check
        if (m == 0 || n == 0)
            return 0;

        // Check if these two strings are fuzzy additional thing, because of the difference of string length
        if (n < m - maxDiff)
            return 0;
        // The edit distance is at least the difference in word counts, so a difference above
        // maxDiff can never fit.
        if (m + maxDiff < n)
            return 0;

        // initialize distance matrix
        for (i = 0; i <= m; i++)
            distance[i][0]= i;
        for (j = 0; j <= n; j++)
            distance[0][j]= j;

        // now start doing matching ...
        for (i = 1; i <= m; i++)
        {
            currentDiff = Integer.MAX_VALUE;

            String cs = Primary[i - 1];
            distance[i][0] = i;

            for (j = 1; j <= n; j++)
            {
                int upper_left = distance[i - 1][j - 1] + (cs.equals(Secondary[j - 1]) ? 0 : 1);
                int upper = distance[i - 1][j] + 1;
                int left  = distance[i][j - 1] + 1;

                int minimum = Math.min(Math.min(upper, left), upper_left);

                distance[i][j] = minimum;

                currentDiff = Math.min(minimum, currentDiff);
            }

            // Row minima never decrease down the matrix, so once a row's smallest entry exceeds
            // maxDiff the final distance does too and the pair is dropped.
            if (maxDiff <  currentDiff)
                return 0;
        }

        // finished !
        return m - distance[m][n];
    }

    static public int NewWordDistance(String[] Primary, String[] Secondary, int maxDiff, int[] distance)
    {
        // Same result as WordDistance, keeping only one row of Secondary.length + 1 entries in
        // distance.
        int n = Primary.length;
        int m = Secondary.length;

        // null check
        if (n == 0 || m == 0)
            return 0;

        // Check if these two strings are fuzzy additional thing, because of the difference of string length
        if (m < n - maxDiff)
            return 0;
        if (n + maxDiff < m)
            return 0;

        int currentDiff;
        int upper_left;

        // initialize distance matrix
        for (int j = 0; j <= m; j++)
            distance[j] = j;

        // now start doing matching ...
        for (int i = 1; i <= n; i++)
        {
            currentDiff = Integer.MAX_VALUE;

            // upper_left and left start as column 0 of the previous and current rows, i - 1 and i.
            // distance[0] itself is never rewritten and keeps the 0 set above.
            upper_left = i - 1;

            String cs = Primary[i - 1];
            int left  = i;
            int upper = 0;

            for (int j = 1; j <= m; j++)
            {
                // single-row update: distance[j] still holds the previous row's value
                upper = distance[j];
                // Trace: Primary [a, b] against Secondary [a, c]. Row 1 becomes [0, 0, 1] and row
                // 2 becomes [0, 1, 1], so the result is 2 - 1 = 1 matched word.
                distance[j] = Math.min(distance[j] + 1,
                        Math.min(upper_left + (cs.equals(Secondary[j - 1]) ? 0 : 1),
                        left + 1));
                upper_left = upper;
                left = distance[j];

                currentDiff = Math.min(distance[j], currentDiff);
            }

            // Same early exit as in WordDistance: no later row can fall below this row's minimum.
            if (maxDiff < currentDiff)
                return 0;
        }

        // finished !
        return n - distance[m];
    }

    static public int WordDistance2(String[] Primary, String[] Secondary, int maxDiff, int[][] distance)
    {
        // Same computation and result as WordDistance, on the same full matrix.
        int m, n;
        int i, j;

        m = Primary.length;
        n = Secondary.length;

        // null check
        if (m == 0 || n == 0)
            return 0;

        int currentDiff;

        // Check if these two strings are fuzzy additional thing, because of the difference of string length
        if (n < m - maxDiff)
            return 0;
        if (m + maxDiff < n)
            return 0;

        // initialize distance matrix
        for (i = 0; i <= m; i++)
            distance[i][0]= i;
        for (j = 0; j <= n; j++)
            distance[0][j]= j;

        // now start doing matching ...
        for (i = 1; i <= m; i++)
        {
            currentDiff = Integer.MAX_VALUE;

            String cs = Primary[i - 1];
            distance[i][0] = i;

            for (j = 1; j <= n; j++)
            {
                int upper_left = distance[i - 1][j - 1] + (cs.equals(Secondary[j - 1]) ? 0 : 1);
                int upper = distance[i - 1][j] + 1;
                int left  = distance[i][j - 1] + 1;

                int minimum = Math.min(Math.min(upper, left), upper_left);

                distance[i][j] = minimum;

                currentDiff = Math.min(minimum, currentDiff);
            }

            if (maxDiff <  currentDiff)
                return 0;
        }

        // finished !
        return m - distance[m][n];
    }

    /*
     * This calculates the similarity percentage based on the character-level
     * Levenshtein distance between two strings.
     */

    static public int LevenshteinDistance(String source, String target, int fuzzyPercent, int[][] distance)
    {
        // Full-matrix character edit distance turned into a percent of the source length, (sLength
        // - distance) * 100 / sLength, or 0 when either string is empty or the pair is pruned.
        // distance must hold (sLength + 1) x (tLength + 1) cells.
        int sLength = source.length();
        int tLength = target.length();

        int i;
        int j;
        char cs;
        int cost;
        int currentDiff;

        // null check
        if (sLength == 0 || tLength == 0)
            return 0;

        // here we defined sLength as source and tLength as target.
        // occasionaly, if there is a big difference between sLength and tLength, we can easily find mismatched strings

        int maxLevenshteinDistance = sLength * (100 - fuzzyPercent) / 100;

        // Need to check if these two strings are fuzzy additional thing, becuase of the difference of string length
        if (tLength < sLength - maxLevenshteinDistance)
            return 0;
        // Example: sLength 20 at fuzzyPercent 80 allows 4 edits, so target lengths outside 16 to
        // 24 return 0 at once.
        if (sLength + maxLevenshteinDistance < tLength)
            return 0;

        // initialize distance matrix
        for (i = 0; i <= sLength; i++)
            distance[i][0]= i;
        for (j = 0; j <= tLength; j++)
            distance[0][j]= j;

        // now start doing matching ...
        for (i = 1; i <= sLength; i++)
        {
            currentDiff = Integer.MAX_VALUE;

            cs = source.charAt(i - 1);
            distance[i][0] = i;

            for (j = 1; j <= tLength; j++)
            {
                int upper_left = distance[i - 1][j - 1] + (cs == target.charAt(j - 1) ? 0 : 1);
                int upper = distance[i - 1][j] + 1;
                int left  = distance[i][j - 1] + 1;

                cost = Math.min(Math.min(upper, left), upper_left);

                distance[i][j] = cost;

                currentDiff = Math.min(cost, currentDiff);
            }

            // Row minima never decrease, so a row whose minimum exceeds the allowed edits rules
            // the pair out.
            if (maxLevenshteinDistance < currentDiff)
                return 0;
        }

        // finished !
        return (sLength - distance[sLength][tLength]) * 100 / sLength;
    }

    /******************************************************************************************
     * Single-row Levenshtein similarity percentage
     ******************************************************************************************/

    static public int NewLevenshteinDistance(String source, String target, int fuzzyPercent, int[] distance)
    {
        // Single-row version of LevenshteinDistance; distance must hold target.length() + 1
        // entries. Example: "kitten" against "sitting" at fuzzyPercent 50 allows 3 edits, the
        // distance is 3, and the result is (6 - 3) * 100 / 6 = 50.
        int sLength = source.length();
        int tLength = target.length();

        // null check
        if (sLength == 0 || tLength == 0)
            return 0;

        // here we defined sLength as source and tLength as target.
        // occasionaly, if there is a big difference between sLength and tLength, we can easily find mismached strings
        int maxLevenshteinDistance = sLength * (100 - fuzzyPercent) / 100;

        // Need to check if these two strings are fuzzy additional thing, becuase of the difference of string length
        if (tLength < sLength - maxLevenshteinDistance)
            return 0;
        // Callers pass their current best score as fuzzyPercent, so the allowed edits shrink as
        // better candidates are found.
        if (sLength + maxLevenshteinDistance < tLength)
            return 0;

        int j;
        int currentDiff;
        char cs;
        int left;
        int upper;
        int upper_left;

        // initialize distance matrix
        for (j = 0; j <= tLength; j++)
            distance[j]= j;

        // now start doing matching ...
        for (int i = 1; i <= sLength; i++)
        {
            currentDiff = Integer.MAX_VALUE;

            upper_left = i - 1;

            cs = source.charAt(i - 1);
            left = i;
            upper = 0;

            for (j = 1; j <= tLength; j++)
            {
                // single-row update: distance[j] still holds the previous row's value
                upper = distance[j];
                distance[j] = Math.min(distance[j] + 1, Math.min(upper_left + (cs == target.charAt(j - 1) ? 0 : 1), left + 1));
                // The saved old value becomes the diagonal for the next column, and the new value
                // its left neighbour.
                upper_left = upper;
                left = distance[j];

                currentDiff = Math.min(distance[j], currentDiff);
            }

            // Same early exit as in LevenshteinDistance.
            if (maxLevenshteinDistance < currentDiff)
                return 0;
        }

        // finished !
        return (sLength - distance[tLength]) * 100 / sLength;
    }

    /******************************************************************************************
     * Single-row Levenshtein similarity percentage, normalized by the longer string
     ******************************************************************************************/

    static public int NewNormalizedLevenshteinDistance(String source, String target, int fuzzyPercent, int[] distance)
    {
        // Same as NewLevenshteinDistance except that the percent is taken against the longer
        // string: "kitten" against "sitting" gives (7 - 3) * 100 / 7 = 57 rather than 50. The
        // length window and pruning still use the source length.
        int sLength = source.length();
        int tLength = target.length();

        // null check
        if (sLength == 0 || tLength == 0)
            return 0;

        // here we defined sLength as source and tLength as target.
        // occasionaly, if there is a big difference between sLength and tLength, we can easily find mismached strings
        int maxLevenshteinDistance = sLength * (100 - fuzzyPercent) / 100;

        // Need to check if these two strings are fuzzy additional thing, because of the difference of string length
        if (tLength < sLength - maxLevenshteinDistance)
            return 0;
        if (sLength + maxLevenshteinDistance < tLength)
            return 0;

        int j;
        int currentDiff;
        char cs;
        int left;
        int upper;
        int upper_left;

        // initialize distance matrix
        for (j = 0; j <= tLength; j++)
            distance[j]= j;

        // now start doing matching ...
        for (int i = 1; i <= sLength; i++)
        {
            currentDiff = Integer.MAX_VALUE;

            upper_left = i - 1;

            cs = source.charAt(i - 1);
            left = i;
            upper = 0;

            for (j = 1; j <= tLength; j++)
            {
                // single-row update: distance[j] still holds the previous row's value
                upper = distance[j];
                distance[j] = Math.min(distance[j] + 1, Math.min(upper_left + (cs == target.charAt(j - 1) ? 0 : 1), left + 1));
                upper_left = upper;
                left = distance[j];

                currentDiff = Math.min(distance[j], currentDiff);
            }

            if (maxLevenshteinDistance < currentDiff)
                return 0;
        }

        // finished !
        return (Math.max(sLength, tLength) - distance[tLength]) * 100 / Math.max(sLength, tLength);
    }

    /**
     * This calculates the character-level Levenshtein distances between two strings.
     * The distance is a measure of similarity. The higher the distance, the
     * greater the difference between the 2 strings. This algorithm only returns the distance.
     */

    static public int LevenshteinDistance2(String source, String target, int maxLevenshteinDistance, int distWidth, int[] distance)
    {
        // Edit distance on a flat row-major matrix of width distWidth whose row 0 and column 0 the
        // caller has filled with their indices. Returns the distance, or Integer.MAX_VALUE as soon
        // as a row's minimum exceeds maxLevenshteinDistance.
        int sLength; // length of source text (row)
        int tLength; // length of target text (column)
        int i; // iterates through rows
        int j; // iterates through columns
        char cs; // ith char of source

        int currentDist; // distance in current row

        int pos, posUp;

        sLength = source.length();
        tLength = target.length();
        // pos starts at row 1 column 0 and posUp at row 0 column 1. For each cell, distance[posUp]
        // is the cell above, distance[pos] the cell to the left and distance[posUp - 1] the
        // diagonal, and the result goes to distance[pos + 1].
        pos  = distWidth;
        posUp = 1;

        // start column loop ...
        for (i = 0; i < sLength; i++)
        {
            cs = source.charAt(i);

            // no current distance
            currentDist = Integer.MAX_VALUE;

            // start row loop ...
            for (j = 0; j < tLength; j++)
            {
                // compute current row costs ...
                distance[pos + 1] = Math.min(Math.min(distance[posUp ] + 1,        // up cost
                                                   distance[pos] + 1),        // left cost
                                                   distance[posUp - 1] + (cs == target.charAt(j) ? 0 : 1));  // Diagonal cost

                currentDist = Math.min(distance[pos + 1], currentDist);

                // increment running indices
                pos++;
                posUp++;
            }

            // abandon checking when seqence is longer than limitation
            if (maxLevenshteinDistance < currentDist)
                return Integer.MAX_VALUE;

            // move to the next row ...
            pos += distWidth - tLength;
            // After tLength steps pos sits at column tLength, so adding distWidth - tLength
            // reaches column 0 of the next row; distWidth has to exceed tLength for rows not to
            // overlap.
            posUp += distWidth - tLength;
        }

        // After the last row pos is at column 0 of row sLength + 1, so pos - distWidth + tLength
        // is cell (sLength, tLength). With an empty source this is row 0's entry tLength.
        return distance[pos - distWidth + tLength]; // return final cost
    }

    /**
     * This calculates the character-level Levenshtein distances between two strings.
     * The distance is a measure of similarity. The higher the distance, the
     * greater the difference between the 2 strings. This algorithm only returns the distance.
     */

    static public int LevenshteinDistance3(String source, String target, int maxLevenshteinDistance, int distWidth, int[] distance)
    {
        // Banded edit distance on the same flat layout as LevenshteinDistance2. Each row computes
        // only the columns within maxLevenshteinDistance of the diagonal and writes
        // maxLevenshteinDistance + 1 just outside the band as a sentinel. It never writes row 0 or
        // column 0, so the caller's initial values there survive repeated calls.
        int sLength; // length of source text (row)
        int tLength; // length of target text (column)
        int i; // iterates through rows
        int j; // iterates through columns
        char cs; // ith char of source

        int currentDistance; // distance in current row

        int pos, posUp, posLeft, posDiag;

        sLength = source.length();
        tLength = target.length();
        pos  = distWidth;
        posUp = 1;

        // Band for the first row: columns 1 to maxLevenshteinDistance + 1. With limit 2 and a long
        // target, rows 1, 2 and 3 cover columns 1-3, 1-4 and 1-5, then row 4 covers 2-6, keeping
        // the gap between row and column at most 2.
        int rowStart = 0;
        int rowEnd = maxLevenshteinDistance + 1;

        // start column loop ...
        for (i = 0; i < sLength; i++)
        {
            cs = source.charAt(i);

            // no current distance
            currentDistance = Integer.MAX_VALUE;

            // running indices for the current row and the row above
            posDiag = posUp;
            posLeft = pos;

            // Once the band's left edge has moved, the cell left of it in this row was never
            // computed, so it is set to the sentinel before being read as the left neighbour.
            if (rowStart > 0)
                distance[posLeft] = maxLevenshteinDistance + 1;

            // start row loop ...
            for (j = rowStart; j < rowEnd; j++)
            {
                // compute current row costs ...
                distance[posLeft + 1] = Math.min(Math.min(distance[posDiag] + 1,        // up cost
                                                   distance[posLeft] + 1),        // left cost
                                                   distance[posDiag - 1] + (cs == target.charAt(j) ? 0 : 1));  // Diagonal cost

                currentDistance = Math.min(distance[posLeft + 1], currentDistance);

                // increment running indices
                posLeft++;
                posDiag++;
            }

            // abandon checking when seqence is longer than limitation
            if (maxLevenshteinDistance < currentDistance)
                return Integer.MAX_VALUE;

            // move to the next row ...
            pos += distWidth;
            posUp += distWidth;

            // From row maxLevenshteinDistance + 1 on, the left edge moves one column per row; pos
            // and posUp move with it, so they keep pointing at column rowStart.
            if (i >= maxLevenshteinDistance)
            {
                rowStart++;
                pos++;
                posUp++;
            }

            // The right edge grows by one column per row until it reaches tLength. The cell just
            // right of the old edge gets the sentinel, so the next row's new last column reads a
            // bounded value from above.
            if (rowEnd < tLength)
            {
                rowEnd++;
                distance[posLeft + 1] = maxLevenshteinDistance + 1;
            }
        }

        // pos is rowStart columns past column 0 of row sLength + 1, so subtracting distWidth and
        // rowStart and adding tLength lands on cell (sLength, tLength).
        return distance[pos - distWidth - rowStart + tLength]; // return final cost
    }

    /**
     * This calculates the character-level Levenshtein distances between two strings.
     * The distance is a measure of similarity. The higher the distance, the
     * greater the difference between the 2 strings. This algorithm only returns the distance.
     */

    static public int LevenshteinDistance4BUG(String source, String target, int maxLevenshteinDistance, int distWidth, int[] distance)
    {
        int sLength; // length of source text (row)
        int tLength; // length of target text (column)
        int i; // iterates through rows
        int j; // iterates through columns
        char cs; // ith char of source

        int currentDistance; // distance in current row

        int pos, posUp;
        int BaseDiff;

        // Full-matrix variant of LevenshteinDistance2 whose early exit uses an estimate instead of
        // the raw row minimum: each cell's distance plus the gap between the lengths still left in
        // source and target, minus one.
        sLength = source.length();
        tLength = target.length();
        pos  = distWidth;
        posUp = 1;

        // start column loop ...
        BaseDiff = sLength - tLength;

        for (i = 0; i < sLength; i++)
        {
            cs = source.charAt(i);

            // no current distance
            currentDistance = Integer.MAX_VALUE;

            // start row loop ...
            for (j = 0; j < tLength; j++)
            {
                // compute current row costs ...
                distance[pos + 1] = Math.min(Math.min(distance[posUp ] + 1,        // up cost
                                                   distance[pos] + 1),        // left cost
                                                   distance[posUp - 1] + (cs == target.charAt(j) ? 0 : 1));  // Diagonal cost

                // BaseDiff - i + j equals (sLength - i - 1) - (tLength - j - 1), the remaining
                // length gap after this cell. Example: sLength 10, tLength 8 and the cell at i 3,
                // j 2 give 10 - 8 - 3 + 2 = 1.
                currentDistance = Math.min(distance[pos + 1] - 1 + Math.abs(BaseDiff - i + j), currentDistance);

                // increment running indices
                pos++;
                posUp++;
            }

            // abandon checking when seqence is longer than limitation
            if (maxLevenshteinDistance < currentDistance)
                return Integer.MAX_VALUE;

            // move to the next row ...
            pos += distWidth - tLength;
            posUp += distWidth - tLength;
        }

        return distance[pos - distWidth + tLength]; // return final cost
    }

    /**
     * This calculates the character-level Levenshtein distances between two strings.
     * The distance is a measure of similarity. The higher the distance, the
     * greater the difference between the 2 strings. This algorithm only returns the distance.
     */

    static public int LevenshteinDistance5(String source, String target, int maxLevenshteinDistance, int distWidth, int[] distance)
    {
        int sLength; // length of source text (row)
        int tLength; // length of target text (column)
        int i; // iterates through rows
        int j; // iterates through columns
        char cs; // ith char of source

        int currentDistance; // distance in current row

        int pos, posUp, posLeft, posDiag;
        int BaseDiff;

        // Banded like LevenshteinDistance3, with the estimate-based early exit of
        // LevenshteinDistance4BUG. BaseDiff is decremented after each row, so BaseDiff + j gives
        // the same remaining length gap.
        sLength = source.length();
        tLength = target.length();
        pos  = distWidth;
        posUp = 1;

        int rowStart = 0;
        int rowEnd = maxLevenshteinDistance + 1;

        // start column loop ...
        BaseDiff = sLength - tLength;

        // A limit at or above tLength caps the first band at tLength columns.
        if (maxLevenshteinDistance >= tLength)
            rowEnd = tLength;

        for (i = 0; i < sLength; i++)
        {
            cs = source.charAt(i);

            // no current distance
            currentDistance = Integer.MAX_VALUE;

            // running indices for the current row and the row above
            posDiag = posUp;
            posLeft = pos;

            if (rowStart > 0)
                distance[posLeft] = maxLevenshteinDistance + 1;

            // start row loop ...
            for (j = rowStart; j < rowEnd; j++)
            {
                // compute current row costs ...
                distance[posLeft + 1] = Math.min(Math.min(distance[posDiag] + 1,        // up cost
                                                   distance[posLeft] + 1),        // left cost
                                                   distance[posDiag - 1] + (cs == target.charAt(j) ? 0 : 1));  // Diagonal cost

                currentDistance = Math.min(distance[posLeft + 1] - 1 + Math.abs(BaseDiff + j), currentDistance);

                // increment running indices
                posLeft++;
                posDiag++;
            }

            // abandon checking when seqence is longer than limitation
            if (maxLevenshteinDistance < currentDistance)
                return Integer.MAX_VALUE;

            // move to the next row ...
            pos += distWidth;
            posUp += distWidth;

            if (i >= maxLevenshteinDistance)
            {
                rowStart++;
                pos++;
                posUp++;
            }

            if (rowEnd < tLength)
            {
                rowEnd++;
                distance[posLeft + 1] = maxLevenshteinDistance + 1;
            }

            // Keeps BaseDiff equal to sLength - tLength - i for the next row.
            BaseDiff--;
        }

        return distance[pos - distWidth - rowStart + tLength]; // return final cost
    }

    /**
     * This calculates the character-level Levenshtein distances between two strings.
     * The distance is a measure of similarity. The higher the distance, the
     * greater the difference between the 2 strings. This algorithm only returns the distance.
     */

    static public int LevenshteinDistance6(String source, String target, int maxLevenshteinDistance, int distWidth, int[] distance)
    {
        int sLength; // length of source text (row)
        int tLength; // length of target text (column)
        int i; // iterates through rows
        int j; // iterates through columns
        char cs; // ith char of source

        int currentDistance; // distance in current row

        int pos, posUp, posLeft, posDiag;
        int BaseDiff;

        // Same as LevenshteinDistance5, except that the first band is not capped at tLength.
        sLength = source.length();
        tLength = target.length();
        pos  = distWidth;
        posUp = 1;

        int rowStart = 0;
        int rowEnd = maxLevenshteinDistance + 1;

        // start column loop ...
        BaseDiff = sLength - tLength;

        for (i = 0; i < sLength; i++)
        {
            cs = source.charAt(i);

            // no current distance
            currentDistance = Integer.MAX_VALUE;

            // running indices for the current row and the row above
            posDiag = posUp;
            posLeft = pos;

            if (rowStart > 0)
                distance[posLeft] = maxLevenshteinDistance + 1;

            // start row loop ...
            for (j = rowStart; j < rowEnd; j++)
            {
                // compute current row costs ...
                distance[posLeft + 1] = Math.min(Math.min(distance[posDiag] + 1,        // up cost
                                                   distance[posLeft] + 1),        // left cost
                                                   distance[posDiag - 1] + (cs == target.charAt(j) ? 0 : 1));  // Diagonal cost

                currentDistance = Math.min(distance[posLeft + 1] - 1 + Math.abs(BaseDiff + j), currentDistance);

                // increment running indices
                posLeft++;
                posDiag++;
            }

            // abandon checking when seqence is longer than limitation
            if (maxLevenshteinDistance < currentDistance)
                return Integer.MAX_VALUE;

            // move to the next row ...
            pos += distWidth;
            posUp += distWidth;

            if (i >= maxLevenshteinDistance)
            {
                rowStart++;
                pos++;
                posUp++;
            }

            if (rowEnd < tLength)
            {
                rowEnd++;
                distance[posLeft + 1] = maxLevenshteinDistance + 1;
            }

            BaseDiff--;
        }

        return distance[pos - distWidth - rowStart + tLength]; // return final cost
    }
}
