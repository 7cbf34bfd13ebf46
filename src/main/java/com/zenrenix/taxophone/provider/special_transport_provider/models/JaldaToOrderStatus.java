package com.zenrenix.taxophone.provider.special_transport_provider.models;

/**
 * Order status as the server names it. fromValue and toValue must stay in step, so a new constant
 * needs a case in both.
 */
public enum JaldaToOrderStatus {

    /**
     * Неизвестный или пустой статус.
     */
    NONE,

    /**
     * Новый заказ.
     */
    NEW,

    /**
     * В очереди к бригаде
     */
    CREW_IN_QUEUE,

    /**
     * Назначен
     */
    CREW_ASSIGNED,

    /**
     * На пути к адресу подачи
     */
    MOVING_TO_SOURCE,

    /**
     * Ожидает на адресе подачи
     */
    CREW_AT_PLACE,

    /**
     * Водитель подтвердил, что клиент в машине.
     */
    CLIENT_INSIDE,

    /**
     * Расчет выполнен
     */
    CALC_COMPLETED,

    /**
     * Тип расчета определен. Назначение времени выполнения заказа завершено
     */
    PAY_TYPE_DEFINED,

    /**
     * Ожидание пользователя
     */
    WAITING_CONFIRM,

    /**
     * Отклонен водителем
     */
    DRIVER_REFUSED,

    /**
     * Ожидание стоянки
     */
    WAITING_HOLD,

    /**
     * Выполнен
     */
    FINISHED,

    /**
     * Удален
     */
    ABORTED;

    /**
     * Преобразует строковое представление статуса в значение из enum. Если преобразование не может
     * быть выполнено, возвращает значение NONE.
     * @param value аргумент.
     * @return значение типа JaldaToOrderStatus.
     */
    public static JaldaToOrderStatus fromValue(String value) {
        // Null and empty strings give NONE without reaching the switch.
        if (value == null || value.isEmpty()) {
            return NONE;
        }

        // Matching is exact and case-sensitive. Some server strings differ from the constant
        // names: "in_queue" is CREW_IN_QUEUE and "moving_to_source_address" is MOVING_TO_SOURCE.
        switch (value) {
            case ("new"): {
                return NEW;
            }
            case ("crew_assigned"): {
                return CREW_ASSIGNED;
            }
            case ("in_queue"): {
                return CREW_IN_QUEUE;
            }
            case ("moving_to_source_address"): {
                return MOVING_TO_SOURCE;
            }
            case ("crew_at_place"): {
                return CREW_AT_PLACE;
            }
            case ("client_inside"): {
                return CLIENT_INSIDE;
            }
            case ("calc_completed"): {
                return CALC_COMPLETED;
            }
            case ("pay_type_defined"): {
                return PAY_TYPE_DEFINED;
            }
            case ("waiting_confirm"): {
                return WAITING_CONFIRM;
            }
            case ("driver_refused"): {
                return DRIVER_REFUSED;
            }
            case ("waiting_hold"): {
                return WAITING_HOLD;
            }
            case ("finished"): {
                return FINISHED;
            }
            case ("aborted"): {
                return ABORTED;
            }
        }

        // Any string not listed above gives NONE rather than an exception, so unknown statuses
        // cannot be told apart from an empty one.
        return NONE;
    }

    /**
     * Преобразует enum класс JaldaToOrderStatus в строковое значение.
     * @param value аргумент.
     * @return строковое значение.
     */
    public static String toAnalyticsName(JaldaToOrderStatus value) {
        // Analytics name a state as the server does.
        return toValue(value);
    }

    public static String toValue(JaldaToOrderStatus value) {
        // Null gives an empty string, the same as NONE, so every constant round-trips: NONE goes
        // to "" and fromValue("") gives NONE again.
        String result = "";
        if (value != null) {
            switch (value) {
                case NEW: {
                    result = "new";
                    break;
                }
                case CREW_ASSIGNED: {
                    result = "crew_assigned";
                    break;
                }
                case CREW_IN_QUEUE: {
                    result = "in_queue";
                    break;
                }
                case MOVING_TO_SOURCE: {
                    result = "moving_to_source_address";
                    break;
                }
                case CREW_AT_PLACE: {
                    result = "crew_at_place";
                    break;
                }
                case CLIENT_INSIDE: {
                    result = "client_inside";
                    break;
                }
                case CALC_COMPLETED: {
                    result = "calc_completed";
                    break;
                }
                case PAY_TYPE_DEFINED: {
                    result = "pay_type_defined";
                    break;
                }
                case WAITING_CONFIRM: {
                    result = "waiting_confirm";
                    break;
                }
                case DRIVER_REFUSED: {
                    result = "driver_refused";
                    break;
                }
                case WAITING_HOLD: {
                    result = "waiting_hold";
                    break;
                }
                case FINISHED: {
                    result = "finished";
                    break;
                }
                case ABORTED: {
                    result = "aborted";
                    break;
                }
                // Reached only by NONE.
                default: {
                    result = "";
                    break;
                }
            }
        }

        return result;
    }

}
