package net.calrora.client.views.tabs.calls.flow.utils;

import javafx.collections.ObservableList;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.views.tabs.utils.SmartListUpdater;

import smile.cti.client.SessionInfo;

/**
 * Умное обновление списка звонков с точечными операциями.
 *
 * <h3>Модель данных</h3>
 * Список содержит пары: {@link CallDateHandler} (заголовок даты) + {@link CallHandler} (звонок).
 * Оба типа используют {@code sessionId} для идентификации:
 * <ul>
 *   <li>{@code CallDateHandler.sessionId} — ключ даты из {@code getDateWMonthString}</li>
 *   <li>{@code CallHandler.sessionId} — ID сессии звонка (= sessionId оригинального SessionInfo)</li>
 * </ul>
 *
 * <h3>Сценарии</h3>
 * <ul>
 *   <li><b>Новый звонок, группа даты уже есть</b> — вставить звонок в группу по времени</li>
 *   <li><b>Новый звонок, группы даты нет</b> — создать группу даты + вставить звонок</li>
 *   <li><b>Удаление звонка</b> — убрать из списка; если группа опустела — убрать и заголовок</li>
 *   <li><b>Удаление группы даты</b> — убрать заголовок + все звонки внутри</li>
 *   <li><b>Обновление звонка</b> — заменить в списке на месте</li>
 * </ul>
 */
public class CallListUpdater {

    private final SmartListUpdater<SessionInfo> updater;
    private final ObservableList<SessionInfo> list;

    /**
     * Calls and date headers are both keyed by session id, so a date key must never equal a call's
     * session id. Every CallSessionHeader gets the same fixed key, and other item types get null.
     */
    public CallListUpdater(ObservableList<SessionInfo> list) {
        this.list = list;
        this.updater = new SmartListUpdater<>(list, item -> {
            if (item instanceof CallHandler) {
                return item.getSessionId();
            }
            if (item instanceof CallDateHandler) {
                return item.getSessionId();
            }
            if (item instanceof CallSessionHeader) {
                return "__header__";
            }
            return null;
        });
    }

    // ======================== API ========================

    /**
     * Вставка нового звонка.
     *
     * <p>Если группа даты уже существует — звонок вставляется в неё.
     * Если нет — создаётся группа даты и звонок.
     *
     * @return true если вставка удалась
     */
    public boolean insertCall(SessionInfo sessionInfo) {
        String dateKey = ClientSingleton.getInstance()
                .getDateWMonthString(getLastCallTime(sessionInfo));
        CallHandler callHandler = new CallHandler(sessionInfo, dateKey);

        // 1. Защита от дубликатов
        if (updater.contains(sessionInfo.getSessionId())) {
            ClientSingleton.toLog("CallListUpdater",
                    "insertCall skipped — already exists: " + sessionInfo.getSessionId());
            return false;
        }

        // 2. Ищем существующую группу даты
        int dateIndex = findDateHeaderIndex(dateKey);

        if (dateIndex >= 0) {
            // Группа даты уже есть — вставляем звонок в неё
            int insertAt = findInsertPositionInDateGroup(dateIndex, callHandler);
            // insertAt is always past dateIndex, so the header is still at dateIndex for the count
            // update below.
            list.add(insertAt, callHandler);

            // Обновляем счётчик даты
            CallDateHandler dateHeader = (CallDateHandler) list.get(dateIndex);
            dateHeader.setCallsCount(dateHeader.getCallsCount() + 1);

            ClientSingleton.toLog("CallListUpdater",
                    "insertCall into existing date group '" + dateKey
                            + "' at " + insertAt + ", count=" + dateHeader.getCallsCount());
        } else {
            // Группы даты нет — создаём
            CallDateHandler newDateHeader = new CallDateHandler(dateKey);
            newDateHeader.setCallsCount(1);

            // Вставляем группу даты в нужную позицию (по убыванию даты)
            int dateGroupInsertAt = findDateGroupInsertPosition(dateKey, callHandler
                    .getLastCall() != null ? callHandler.getLastCall().getTime() : 0);
            // The header and its first call go in adjacent slots, so the group starts with its
            // newest call.
            list.add(dateGroupInsertAt, newDateHeader);
            list.add(dateGroupInsertAt + 1, callHandler);

            ClientSingleton.toLog("CallListUpdater",
                    "insertCall with new date group '" + dateKey
                            + "' at " + dateGroupInsertAt);
        }

        return true;
    }

    /**
     * Удаление звонка по sessionId.
     *
     * <p>После удаления проверяет, не опустела ли родительская группа даты.
     * Если пустая — удаляет и заголовок даты тоже.
     *
     * @return удалённый {@link CallHandler}, или null если не найден
     */
    public CallHandler removeCall(String sessionId) {
        // The key can also match a date header, which is why the type is checked below.
        int callIndex = updater.findIndex(sessionId);
        if (callIndex < 0) {
            ClientSingleton.toLog("CallListUpdater",
                    "removeCall — not found: " + sessionId);
            return null;
        }

        SessionInfo item = list.get(callIndex);
        if (!(item instanceof CallHandler)) {
            ClientSingleton.toLog("CallListUpdater",
                    "removeCall — not a CallHandler at index " + callIndex);
            return null;
        }

        CallHandler callHandler = (CallHandler) item;
        String dateKey = callHandler.getDateSessionId();

        // Удаляем звонок
        list.remove(callIndex);

        // Уменьшаем счётчик группы даты; если она опустела — удаляем заголовок
        int dateIndex = findDateHeaderIndex(dateKey);
        // The lookup runs after the removal, but a call always sits after its header, so the
        // header index is unaffected.
        if (dateIndex >= 0) {
            CallDateHandler dateHeader = (CallDateHandler) list.get(dateIndex);
            int newCount = dateHeader.getCallsCount() - 1;

            // This relies on callsCount matching the real number of calls. A header created with
            // the default count of 0 is dropped on the first removal from it.
            if (newCount <= 0) {
                // Группа пуста — удаляем заголовок даты
                list.remove(dateIndex);
                ClientSingleton.toLog("CallListUpdater",
                        "removeCall removed empty date group: " + dateKey);
            } else {
                // Обновляем счётчик
                dateHeader.setCallsCount(newCount);

                ClientSingleton.toLog("CallListUpdater",
                        "removeCall from '" + dateKey + "', count=" + newCount);
            }
        }

        return callHandler;
    }

    /**
     * Удаление группы даты целиком (заголовок + все звонки в группе).
     *
     * @return количество удалённых звонков
     */
    public int removeDateGroup(String dateKey) {
        int dateIndex = findDateHeaderIndex(dateKey);
        if (dateIndex < 0) {
            return 0;
        }

        // Находим границы группы: от date header до следующего date header или конца
        int endIndex = dateIndex + 1;
        // A group ends at the next CallDateHandler or CallSessionHeader. Every other item in
        // between counts as a call.
        while (endIndex < list.size()) {
            SessionInfo item = list.get(endIndex);
            if (item instanceof CallDateHandler || item instanceof CallSessionHeader) {
                break;
            }
            endIndex++;
        }

        // Example: header at 3 and next header at 7 removes indices 3 to 6, which is 3 calls.
        int callsRemoved = endIndex - dateIndex - 1;
        // Удаляем [dateIndex, endIndex)
        list.subList(dateIndex, endIndex).clear();

        ClientSingleton.toLog("CallListUpdater",
                "removeDateGroup '" + dateKey + "': removed " + callsRemoved + " calls");
        return callsRemoved;
    }

    /**
     * Замена звонка — точечная замена без пересборки всего списка.
     *
     * @return true если замена выполнена
     */
    public boolean updateCall(SessionInfo sessionInfo) {
        int index = updater.findIndex(sessionInfo.getSessionId());
        if (index < 0) {
            return false;
        }

        SessionInfo existing = list.get(index);
        if (!(existing instanceof CallHandler)) {
            return false;
        }

        // Проверяем, изменилась ли дата
        String oldDateKey = ((CallHandler) existing).getDateSessionId();
        String newDateKey = ClientSingleton.getInstance()
                .getDateWMonthString(getLastCallTime(sessionInfo));

        // The wrapper is replaced in place and its position is not re-sorted, even if the time
        // changed within the same day.
        if (oldDateKey.equals(newDateKey)) {
            // Дата НЕ изменилась — просто заменяем обёртку на месте
            list.set(index, new CallHandler(sessionInfo, newDateKey));
            return true;
        }

        // Дата ИЗМЕНИЛАСЬ — удаляем и вставляем заново в правильную группу
        removeCall(sessionInfo.getSessionId());
        // The removal must come first, or the duplicate check in insertCall would reject this
        // session. insertCall's result is ignored, so this method always reports true here.
        insertCall(sessionInfo);
        return true;
    }

    /**
     * Проверка наличия звонка в списке.
     */
    public boolean contains(String sessionId) {
        return updater.contains(sessionId);
    }

    // ======================== Хелперы ========================

    /**
     * Находит индекс {@link CallDateHandler} с указанным sessionId в списке.
     * @return индекс или -1 если не найден
     */
    private int findDateHeaderIndex(String dateKey) {
        // Linear scan over the whole list on every insert, remove and update.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) instanceof CallDateHandler) {
                if (dateKey.equals(list.get(i).getSessionId())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Позиция вставки звонка в существующую группу даты (по убыванию времени).
     * @param dateHeaderIndex позиция заголовка даты
     */
    private int findInsertPositionInDateGroup(int dateHeaderIndex, CallHandler newCall) {
        // A call with no last call counts as time 0 and sorts to the end of its group.
        long newTime = newCall.getLastCall() != null ? newCall.getLastCall().getTime() : 0;

        // Ищем первую позицию, где время ДРУГОГО звонка МЕНЬШЕ нового
        for (int i = dateHeaderIndex + 1; i < list.size(); i++) {
            SessionInfo item = list.get(i);

            // Достигли следующей группы даты — вставляем перед ней
            if (item instanceof CallDateHandler || item instanceof CallSessionHeader) {
                return i;
            }

            if (item instanceof CallHandler) {
                long existingTime = item.getLastCall() != null ? item.getLastCall().getTime() : 0;
                // The comparison is strict, so a call with an equal time goes after the existing
                // ones.
                if (newTime > existingTime) {
                    return i;
                }
            }
        }

        // В конец группы
        return list.size();
    }

    /**
     * Позиция вставки новой группы даты (по убыванию даты).
     */
    private int findDateGroupInsertPosition(String dateKey, long callTime) {
        // Ищем первую группу даты, первый звонок которой старше нового
        for (int i = 1; i < list.size(); i++) {
            // The scan starts at index 1, so a new group is never placed at index 0 unless the
            // list is empty. Each group is compared only by the call directly after its header. A
            // header not followed by a CallHandler is passed over.
            if (list.get(i) instanceof CallDateHandler) {
                // Проверяем первый звонок в этой группе — если он старше нового, вставляем перед группой
                if (i + 1 < list.size() && list.get(i + 1) instanceof CallHandler) {
                    long existingTime = list.get(i + 1).getLastCall() != null
                            ? list.get(i + 1).getLastCall().getTime() : 0;
                    // An equal time places the new group after the existing one.
                    if (callTime > existingTime) {
                        return i;
                    }
                }
            }
        }
        return list.size();
    }

    /**
     * Returns 0 when there is no last call, the same fallback CallHandler uses for its date key.
     */
    private static long getLastCallTime(SessionInfo sessionInfo) {
        if (sessionInfo.getLastCall() != null) {
            return sessionInfo.getLastCall().getTime();
        }
        return 0;
    }
}
