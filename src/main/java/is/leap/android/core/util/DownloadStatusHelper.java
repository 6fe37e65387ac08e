/*
 * Works out whether the sound and asset files of assists, discoveries and flow stages are on disk,
 * and writes the results into LeapCoreCache. For each item keyed by uniqueID it builds a map from
 * file path to status, 2 when the file exists and 0 when it does not, and stores it in
 * fileDownloadStatusMap. It also stores an overall status in contextAliasDownloadStatus, 0 if any
 * file is missing and 2 otherwise. Sound names are resolved against flowSoundsMap, which maps a
 * download alias to its sounds, and each match is attached to the instruction with putSoundInfo.
 * buildDownloadMap later reads those attached sounds for one alias, so it only finds files after
 * an update call has resolved them.
 */
package is.leap.android.core.util;

import is.leap.android.core.LeapLogger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.Assist;
import is.leap.android.core.data.model.FlowPage;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LanguageOption;
import is.leap.android.core.data.model.LeapFlow;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.data.model.Stage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadStatusHelper {

    /**
     * Linear search of the alias's sound list; the first sound whose name matches wins, and null
     * covers a missing map, alias or name.
     */
    private static SoundInfo findSoundInfo(String downloadAlias, String soundName, Map<String, List<SoundInfo>> flowSoundsMap) {
        if (flowSoundsMap == null || flowSoundsMap.isEmpty()) return null;
        List<SoundInfo> sounds = flowSoundsMap.get(downloadAlias);
        if (sounds == null || sounds.isEmpty()) return null;
        for (SoundInfo soundInfo : sounds) {
            if (soundInfo.name.equals(soundName)) {
                return soundInfo;
            }
        }
        return null;
    }

    /**
     * Yields at most one entry, fullUrl to filePath, and only for a sound with a URL whose file is
     * not yet on disk; sounds without a URL never need downloading.
     */
    private static Map<String, String> collectMissingFileUrls(SoundInfo soundInfo){
        final Map<String, String> uriMap = new HashMap<>();
        if (soundInfo == null) return uriMap;
        if (StringUtils.isNullOrEmpty(soundInfo.url)) return uriMap;
        if (!FileUtils.checkIfFileExistForPath(soundInfo.filePath)) {
            uriMap.put(soundInfo.fullUrl, soundInfo.filePath);
        }
        return uriMap;
    }

    /**
     * Returns null only for a null page; otherwise a map from URL to local path, empty when every
     * file for the alias is present or no sound was attached.
     */
    public static Map<String, String> buildDownloadMap(FlowPage flowPage, String downloadAlias) {
        if (flowPage == null) return null;

        Map<String, String> fileUriMap = new HashMap<>();
        collectAliasFileUris(downloadAlias, fileUriMap, flowPage.stages);
        return fileUriMap;
    }

    /**
     * Adds a status for each local path in the instruction's assist content map; the map's values
     * are the paths checked.
     */
    private static void addAssistFileStatuses(Instruction instruction, Map<String, Integer> fileDownloadStatusMap) {
        AssistInfo assistInfo = instruction.assistInfo;
        if (assistInfo == null) return;
        Map<String, String> assistMap = assistInfo.contentFileUriMap;
        if (assistMap == null) return;
        markFileStatuses(fileDownloadStatusMap, assistMap);
    }

    /**
     * Attaches the sound under its alias and then records its file status keyed by the local path.
     */
    private static void recordSoundFileStatus(Instruction instruction, Map<String, Integer> fileDownloadStatusMap,
                                               String downloadAlias, SoundInfo soundInfo) {
        instruction.putSoundInfo(downloadAlias, soundInfo);
        // Status 2 when the file is present, 0 otherwise
        if (FileUtils.checkIfFileExistForPath (soundInfo.filePath)) {
            fileDownloadStatusMap.put(soundInfo.filePath, 2);
        } else {
            fileDownloadStatusMap.put(soundInfo.filePath, 0);
        }
    }

    /**
     * Tries every alias, so one instruction can collect several sound files. Example: aliases a
     * and b both hold the sound, a's file exists and b's does not, giving {pathA: 2, pathB: 0} and
     * an overall status of 0. Sounds without a URL are attached but given no status, so they never
     * make an item count as missing.
     */
    private static void resolveInstructionSounds(Instruction instruction, Map<String, List<SoundInfo>> flowSoundsMap, Map<String, Integer> fileDownloadStatusMap) {
        if (flowSoundsMap == null || flowSoundsMap.isEmpty()) return;
        String soundName = instruction.soundName;
        if (!StringUtils.isNotNullAndNotEmpty(soundName)) return;
        for (String downloadAlias : flowSoundsMap.keySet()) {
            SoundInfo soundInfo = findSoundInfo(downloadAlias, soundName, flowSoundsMap);
            if (soundInfo == null) continue;
            if (StringUtils.isNullOrEmpty(soundInfo.url)) {
                instruction.putSoundInfo(downloadAlias, soundInfo);
                continue;
            }
            recordSoundFileStatus(instruction, fileDownloadStatusMap, downloadAlias, soundInfo);
        }
    }

    /**
     * Same resolution as resolveInstructionSounds, but for a single alias only.
     */
    private static void resolveSoundForAlias(Instruction instruction, Map<String, List<SoundInfo>> flowSoundsMap,
                                              Map<String, Integer> fileDownloadStatusMap, String downloadAlias) {
        if (flowSoundsMap == null || flowSoundsMap.isEmpty()) return;
        String soundName = instruction.soundName;
        if (!StringUtils.isNotNullAndNotEmpty(soundName)) return;
        SoundInfo soundInfo = findSoundInfo(downloadAlias, soundName, flowSoundsMap);
        if (soundInfo == null) return;
        if (StringUtils.isNullOrEmpty(soundInfo.url)) {
            instruction.putSoundInfo(downloadAlias, soundInfo);
            return;
        }
        recordSoundFileStatus(instruction, fileDownloadStatusMap, downloadAlias, soundInfo);
    }

    private static void setAliasDownloadStatus(String uniqueAlias, int downloadStatus) {
        LeapCoreCache.contextAliasDownloadStatus.put(uniqueAlias, downloadStatus);
    }

    /**
     * Assist files are added for every stage with a sound for the alias, whether or not that
     * sound's file is still missing.
     */
    private static void collectAliasFileUris(String downloadAlias, Map<String, String> fileUriMap, List<Stage> stages) {
        if (stages == null || stages.isEmpty()) return;
        for (Stage stage : stages) {
            Instruction instruction = stage.instruction;
            if (instruction == null) continue;
            Map<String, SoundInfo> soundInfoMap = instruction.soundInfoMap;
            if (soundInfoMap == null || soundInfoMap.isEmpty()) continue;
            SoundInfo stageSoundInfo = soundInfoMap.get(downloadAlias);
            if (stageSoundInfo == null) continue;
            Map<String, String> stageMap = collectMissingFileUrls(stageSoundInfo);
            // An entry with the same URL from a later stage replaces the earlier one.
            fileUriMap.putAll(stageMap);

            if (instruction.assistInfo == null) continue;
            Map<String, String> assistMap = instruction.assistInfo.contentFileUriMap;
            if (assistMap == null) continue;
            fileUriMap.putAll(assistMap);
        }
    }

    public static void updateFlowDownloadStatus(List<Assist> assist, Map<String, List<SoundInfo>> flowSoundsMap) {
        if (assist == null || assist.isEmpty()) return;
        for (Assist al : assist) {
            if (al.instruction == null) continue;
            String uniqueID = al.uniqueID;
            // Assists resolve only their own locale's sound, unlike stages and discoveries, which
            // try every alias.
            String downloadAlias = al.localeCode;
            Map<String, Integer> fileDownloadStatusMap = new HashMap<>();
            resolveSoundForAlias(al.instruction, flowSoundsMap, fileDownloadStatusMap, downloadAlias);
            addAssistFileStatuses(al.instruction, fileDownloadStatusMap);
            LeapLogger.core("assist downloadAlias : " + uniqueID);
            // Stored even when empty; an empty map has no 0 value and so yields status 2.
            LeapCoreCache.fileDownloadStatusMap.put(uniqueID, fileDownloadStatusMap);
            int downloadStatus = fileDownloadStatusMap.containsValue(0) ? 0 : 2;
            setAliasDownloadStatus(uniqueID, downloadStatus);
        }
    }

    public static void updateDiscoveryDownloadStatus(List<LeapFlowDiscovery> discoveries, Map<String, IconSetting> flowIconsMap, Map<String, List<SoundInfo>> flowSoundsMap) {
        if (discoveries == null || discoveries.isEmpty()) return;
        for (LeapFlowDiscovery discovery : discoveries) {
            if (discovery == null || discovery.instruction == null) continue;
            String uniqueID = discovery.uniqueID;
            String downloadAlias = uniqueID;
            LeapLogger.core("discovery downloadAlias : " + downloadAlias);
            Map<String, Integer> fileDownloadStatusMap = new HashMap<>();

            // Auto-start discoveries skip sound and assist files, leaving only icon and language
            // files to check.
            if (!discovery.autoStart) {
                resolveInstructionSounds(discovery.instruction, flowSoundsMap, fileDownloadStatusMap);
                addAssistFileStatuses(discovery.instruction, fileDownloadStatusMap);
            }

            if(flowIconsMap != null && !flowIconsMap.isEmpty()) {
                // Icon settings are looked up by the discovery's numeric id as a string, not by
                // uniqueID.
                IconSetting iconSetting = flowIconsMap.get(String.valueOf(discovery.id));
                if(iconSetting != null) {
                    Map<String, String> discoveryIconFileUriMap = iconSetting.contentFileUriMap;
                    markFileStatuses(fileDownloadStatusMap, discoveryIconFileUriMap);
                }
            }

            if (discovery.isMultiLingual()) {
                LanguageOption languageOption = discovery.languageOption;
                if (languageOption != null) {
                    Map<String, String> discoveryLanguageFileUriMap = languageOption.contentFileUriMap;
                    markFileStatuses(fileDownloadStatusMap, discoveryLanguageFileUriMap);
                }
            }
            // An autoStart discovery without files counts as downloaded
            int downloadStatus;
            // In this branch nothing is written to fileDownloadStatusMap, so any entry already
            // stored for this uniqueID stays as it was.
            if (discovery.autoStart && fileDownloadStatusMap.isEmpty()) {
                downloadStatus = 2;
            } else {
                LeapCoreCache.fileDownloadStatusMap.put(uniqueID, fileDownloadStatusMap);
                downloadStatus = fileDownloadStatusMap.containsValue(0) ? 0 : 2;
            }
            setAliasDownloadStatus(uniqueID, downloadStatus);
        }
    }

    /**
     * Only the values, the local paths, are checked; a path seen twice keeps the last computed
     * status.
     */
    private static void markFileStatuses(Map<String, Integer> fileDownloadStatusMap, Map<String, String> fileUriMap){
        for (String filePath : fileUriMap.values()) {
            int status = FileUtils.checkIfFileExistForPath(filePath) ? 2 : 0;
            fileDownloadStatusMap.put(filePath, status);
        }
    }

    /**
     * Native pages and web pages go through the same per-stage update.
     */
    public static void updateGroupDownloadStatus(List<LeapFlow> flows, Map<String, List<SoundInfo>> flowSoundsMap) {
        if (flows == null || flows.isEmpty()) return;
        for (LeapFlow flow : flows) {
            List<FlowPage> sectionsList = flow.pages;
            updateSectionDownloadStatus(sectionsList, flowSoundsMap);

            List<FlowPage> webSectionsList = flow.webPages;
            updateSectionDownloadStatus(webSectionsList, flowSoundsMap);

        }
    }

    private static void updateSectionDownloadStatus(List<FlowPage> sectionsList, Map<String, List<SoundInfo>> flowSoundsMap) {
        if (sectionsList == null || sectionsList.isEmpty()) return;
        for (FlowPage section : sectionsList) {
            List<Stage> stages = section.stages;
            updateStageDownloadStatus(stages, flowSoundsMap);
        }
    }

    /**
     * Each stage is keyed by its own uniqueID and resolves its sound across every alias, as
     * discoveries do.
     */
    private static void updateStageDownloadStatus(List<Stage> stages, Map<String, List<SoundInfo>> flowSoundsMap) {
        if (stages == null || stages.isEmpty()) return;
        for (Stage stage : stages) {
            if (stage.instruction == null) continue;
            String uniqueID = stage.uniqueID;
            String downloadAlias = uniqueID;
            Map<String, Integer> fileDownloadStatusMap = new HashMap<>();
            resolveInstructionSounds(stage.instruction, flowSoundsMap, fileDownloadStatusMap);
            addAssistFileStatuses(stage.instruction, fileDownloadStatusMap);
            LeapLogger.core("stage downloadAlias : " + downloadAlias);
            LeapCoreCache.fileDownloadStatusMap.put(uniqueID, fileDownloadStatusMap);
            int downloadStatus = fileDownloadStatusMap.containsValue(0) ? 0 : 2;
            setAliasDownloadStatus(uniqueID, downloadStatus);
        }
    }
}
