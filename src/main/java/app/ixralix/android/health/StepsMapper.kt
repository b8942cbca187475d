package app.ixralix.android.health

import java.time.LocalDate

/**
 * Bildet Tages-Buckets auf die sieben Fenster-Tage ab. Pure Kotlin, keine
 * Android-Abhängigkeit; die einzige Eingabe sind die schon gelesenen [DayBucket]s.
 */
object StepsMapper {

    /**
     * Eine Zeile je Tag des Fensters, **neueste zuerst** (`today` … `today - 6`). Quellen
     * stabil sortiert; das Label liefert [originLabel].
     */
    fun map(
        today: LocalDate,
        buckets: List<DayBucket>,
        originLabel: (String) -> String?,
    ): List<StepsDay> {
        // groupBy keeps duplicate dates visible. singleOrNull then treats a day with several
        // buckets like a missing day: its steps are null and it has no origins.
        val byDate = buckets.groupBy { it.date }
        // Offset 0 is today, so the list runs newest first and always has DAYS entries, even when
        // there are no buckets.
        return (0 until StepsWindow.DAYS).map { offset ->
            val date = today.minusDays(offset.toLong())
            val bucket = byDate[date]?.singleOrNull()
            StepsDay(
                date = date,
                steps = bucket?.steps,
                origins = (bucket?.origins ?: emptySet())
                    .sorted()
                    .map { OriginInfo(id = it, label = originLabel(it)) },
                isToday = offset == 0,
            )
        }
    }
}
