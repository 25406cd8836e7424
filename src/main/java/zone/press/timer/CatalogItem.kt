package zone.press.timer

data class CatalogItem(val id: String, val name: String)

// Only AppState names these: no code offers a report or a period yet.
class ReportLine

class PeriodItem
