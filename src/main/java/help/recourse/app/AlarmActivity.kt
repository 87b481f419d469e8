package help.recourse.app

import androidx.appcompat.app.AppCompatActivity

// PLACEHOLDER: to be written.
class AlarmActivity : AppCompatActivity()
