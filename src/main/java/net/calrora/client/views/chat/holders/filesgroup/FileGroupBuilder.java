package net.calrora.client.views.chat.holders.filesgroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.views.chat.cell.MessageInfoDate;

import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;

/**
 * Turns a raw message list into display items in which runs of adjacent groupable files become a
 * FileGroupInfo. It also re-collapses groups that are left with one file.
 */
public final class FileGroupBuilder {

    private FileGroupBuilder() {}

    /** Строит визуальный список сообщений для отрисовки в чате, группируя файлы. */
    public static List<MessageInfo> buildDisplayList(List<MessageInfo> rawMessages) {
        if (rawMessages == null || rawMessages.isEmpty()) {
            // This is the shared immutable empty list, so callers must not add to it.
            return Collections.emptyList();
        }

        List<MessageInfo> result = new ArrayList<>(rawMessages.size());
        List<FileInfo> accumulatorFiles = new ArrayList<>();
        Set<String> accumulatorIds = new HashSet<>();

        for (MessageInfo msg : rawMessages) {
            if (isGroupableFile(msg)) {
                FileInfo fi = (FileInfo) msg;

                // Duplicate ids are caught only within the current run, because the id set is
                // cleared on every flush. Files with a null id are never treated as duplicates.
                if (fi.getId() != null && accumulatorIds.contains(fi.getId())) {
                    continue;
                }

                if (accumulatorFiles.isEmpty()) {
                    accumulatorFiles.add(fi);
                    accumulatorIds.add(fi.getId());
                    continue;
                }

                FileInfo prev = accumulatorFiles.get(accumulatorFiles.size() - 1);
                // Compatibility is checked only against the last file of the run, not against
                // every member.
                if (FileGroupInfo.canJoin(prev, fi)) {
                    accumulatorFiles.add(fi);
                    accumulatorIds.add(fi.getId());
                } else {
                    flushAccumulator(accumulatorFiles, result);
                    accumulatorIds.clear();
                    accumulatorFiles.add(fi);
                    accumulatorIds.add(fi.getId());
                }
            } else {
                // Any non-groupable message ends the current run, so files separated by text,
                // images or sounds never share a group.
                flushAccumulator(accumulatorFiles, result);
                accumulatorIds.clear();
                result.add(msg);
            }
        }
        flushAccumulator(accumulatorFiles, result);

        // Валидация групп — убираем удалённые файлы
        result.replaceAll(item -> {
            if (!(item instanceof FileGroupInfo)) return item;

            FileGroupInfo group = (FileGroupInfo) item;
            FileGroupInfo validated = group;

            // Берем копию списка файлов группы
            List<FileInfo> filesCopy = new ArrayList<>(group.getFiles());
            for (FileInfo file : filesCopy) {
                // A file whose message can no longer be found for its id and session is removed
                // from the group.
                MessageInfo messageInfo = ClientSingleton.getInstance().getMessageInfo(file.getId(), file.getSessionId());
                if (messageInfo == null) {
                    // 1. Сначала удаляем
                    validated = validated.withRemoved(file.getId());
                }
                 // A null from withRemoved stands for a dissolved group. Returning null here lets
                 // the removeIf below drop the item.
                 if (validated == null) return null;
            }

            // 2. После удаления файлов проверяем ОЧИЩЕННЫЙ объект
            if (validated.getFiles().size() == 1) {
                // A group reduced to one file is shown as that plain file, matching
                // flushAccumulator, which never emits a one-file group.
                return (MessageInfo) validated.getFiles().get(0);
            }

            return validated;
        });
        // Удаляем null элементы (аннигилированные группы)
        result.removeIf(Objects::isNull);

        return result;
    }

    /** Может ли данный объект входить в файловую группу */
    public static boolean isGroupableFile(MessageInfo msg) {
        if (!(msg instanceof FileInfo)) return false;
        FileInfo fi = (FileInfo) msg;
        // Sounds are excluded before the HEIC check, so a sound never groups whatever its name.
        if (ClientSingleton.getInstance().isSound(fi)) return false;
        // ✅ HEIC группируется как файл, даже если помечен как картинка
        String content = fi.getContent().toLowerCase(Locale.ROOT);
        // This check runs before isImage, so a .heic name groups even when the file is flagged as
        // an image.
        if (content.endsWith(".heic")) return true;

        return !fi.isImage();
    }

    /**
     * Пытается добавить файл в голову списка.
     *
     * ЛОГИКА:
     * 1. Проходим список с начала, ищем первый реальный элемент после дат.
     * 2. Если этот элемент - ГРУППА: проверяем совместимость и добавляем в нее.
     * 3. Если этот элемент - ОДИНОЧНЫЙ ГРУППИРУЕМЫЙ ФАЙЛ: проверяем совместимость и СКЛЕИВАЕМ их в новую группу.
     * 4. Если первый реальный элемент не группируется (текст/звук/картинка) или не совместим -> возвращаем false.
     *
     * @param messageInfos Список отображаемых элементов
     * @param newFile      Новый входящий файл
     * @return true, если файл успешно встроен в голову (в группу или создана новая группа), иначе false
     */
    public static boolean tryPrependToHead(List<MessageInfo> messageInfos, FileInfo newFile) {
        if (!isGroupableFile(newFile)) return false;

        MessageInfo headReal = null;
        int headIndex = -1;

        // 1. Ищем первый реальный элемент (пропускаем даты)
        for (int i = 0; i < messageInfos.size(); i++) {
            MessageInfo mi = messageInfos.get(i);
            // Date separators are skipped, so the head is the first real message.
            if (!(mi instanceof MessageInfoDate)) {
                headReal = mi;
                headIndex = i;
                break;
            }
        }

        // False when the list is empty or holds only dates.
        if (headReal == null || headIndex == -1) return false;

        // 2. Если голова — это ГРУППА
        if (headReal instanceof FileGroupInfo) {
            FileGroupInfo group = (FileGroupInfo) headReal;
            // Пытаемся добавить в группу
            if (group.canJoin(newFile)) {
                FileGroupInfo updated = group.withAdded(newFile);
                messageInfos.set(headIndex, updated);
                FileGroupCache.getInstance().put(updated);
                return true;
            }
        }
        // 3. Если голова — это ОДИНОЧНЫЙ ГРУППИРУЕМЫЙ ФАЙЛ, склеиваем их!
        if (headReal instanceof FileInfo && isGroupableFile(headReal)) {
            FileInfo headFi = (FileInfo) headReal;

            // Если новый файл сочетается с существующим одиночным файлом -> создаем группу!
            if (FileGroupInfo.canJoin(newFile, headFi)) {
                // The new file goes first because it is being prepended above the existing head.
                FileGroupInfo group = new FileGroupInfo(List.of(newFile, headFi));

                messageInfos.set(headIndex, group); // Заменяем одиночный файл на только что созданную группу
                FileGroupCache.getInstance().put(group);
                return true;
            }
        }

        // 4. Если голова - текст/звук или не подошла по условиям
        return false;
    }

    /**
     * One file is emitted as itself. Two or more are wrapped in a group over a copy, because the
     * accumulator is cleared right after.
     */
    private static void flushAccumulator(List<FileInfo> accumulator, List<MessageInfo> result) {
        if (accumulator.isEmpty()) return;
        if (accumulator.size() == 1) {
            result.add(accumulator.get(0));
        } else {
            result.add(new FileGroupInfo(new ArrayList<>(accumulator)));
        }
        accumulator.clear();
    }
}
