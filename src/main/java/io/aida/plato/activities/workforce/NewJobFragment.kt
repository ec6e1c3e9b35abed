/*
 * Builds and submits a job request form whose layout depends on a remotely loaded JobConfig.
 * onCreate reads the feature id and creates a FormLoader. loadConfig then fetches the config once,
 * stores it in jobConfig and calls populateForm. populateForm hides every standard card, shows the
 * ones the config lists for the current customer type, and inflates one view per additional field
 * into additionalFieldViews, index for index with additionalFields. Pressing the request button
 * disables it and runs submitRequest, which validates, turns each additional field view into a
 * string, and sends a JobCreateRequest; every validation failure and every server error turns the
 * button back on.
 */
package io.aida.plato.activities.workforce

import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.android.gms.maps.SupportMapFragment
import com.google.android.libraries.places.api.model.Place

import io.aida.plato.base.BaseFragment
import io.aida.plato.components.dialogpinners.MultiSpinner
import io.aida.plato.components.dialogpinners.SingleSpinner
import io.aida.plato.components.slider.DiscreteSlider
import io.aida.plato.components.slideDateTimePicker.DateSelectedListener
import io.aida.plato.components.slideDateTimePicker.DateTimePickerDialog
import io.aida.plato.data.DataCallback
import io.aida.plato.data.FormLoader
import io.aida.plato.data.JobRequestHelper
import io.aida.plato.utils.AccessChecker
import io.aida.plato.utils.ActionCallback
import io.aida.plato.utils.DateFormatter
import io.aida.plato.utils.ImageUtils
import io.aida.plato.utils.StringUtils
import io.aida.plato.utils.ToastUtil
import io.aida.plato.utils.json.JsonBuilder
import io.aida.plato.models.AdditionalField
import io.aida.plato.models.AdditionalFieldList
import io.aida.plato.models.JobConfig
import io.aida.plato.models.JobCreateRequest
import io.aida.plato.app.R

import java.util.ArrayList
import java.util.Date

import org.json.JSONObject

class NewJobFragment : BaseFragment() {

    /**
     * Taken from the "feature_id" argument in onCreate; submitRequest and the FormLoader both
     * unwrap it with !!, so they need onCreate to have run.
     */
    private var featureId: String? = null
    private var mapFragment: SupportMapFragment? = null
    /**
     * Read only by submitRequest; when location is required, null here fails the location check
     * before the request is built.
     */
    private var selectedPlace: Place? = null
    /**
     * Created in onCreate; loadConfig and populateForm both unwrap it with !!.
     */
    private var formLoader: FormLoader? = null
    /**
     * Starts at the current time, so the scheduled-date check passes until something sets this to
     * null; the date picker in bindListeners replaces it.
     */
    private var scheduledDate: Date? = Date()
    /**
     * Entry i is the inflated view for additionalFields[i]; submitRequest pairs them by that index
     * and casts by the field's type.
     */
    private val additionalFieldViews = ArrayList<View>()
    /**
     * Holds a config built from an empty JSON object until loadConfig succeeds and replaces it.
     */
    private var jobConfig: JobConfig = JobConfig(JSONObject())


    /**
     * Themes and labels one additional field view, then fills its input from fieldValue using the
     * same type order as createFieldView (multi, single, range, date, free text). Because the
     * order matches, the findViewById type here fits the inflated layout. populateForm always
     * passes an empty fieldValue.
     */
    private fun bindAdditionalField(fields: AdditionalFieldList, position: Int, fieldView: View, fieldValue: String) {
        val field = fields[position]
        val label = fieldView.findViewById<TextView>(R.id.label)
        val themeHelper = themeHelper()
        themeHelper.applyFieldTheme(fieldView, listOf<TextView>(label), ArrayList())
        label.text = field.label()

        // The required star is visible in the layouts and is only hidden, so optional fields lose
        // it.
        if (!field.isRequired) {
            val star = fieldView.findViewById<View>(R.id.star)
            star.visibility = View.GONE
        }

        if (field.isMultiSelect) {
            val select = fieldView.findViewById<MultiSpinner>(R.id.label_edit)
            val adapter = ArrayAdapter<String>(requireActivity(), android.R.layout.simple_spinner_item)
            for (option in field.options()) {
                adapter.add(option.label())
            }
            // One flag per option, in the same order as the adapter entries added above.
            val selected = BooleanArray(field.options().size)
            // dropLastWhile removes trailing empty pieces: "a,b," gives [a, b], and an empty value
            // gives no ids, so every flag stays false.
            val ids = fieldValue.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (ids.isNotEmpty()) {
                for (i in selected.indices) {
                    // With option ids [x, y, z] and value "z,x", the flags become [true, false,
                    // true].
                    selected[i] = ids.contains(field.options()[i].id)
                }
            }
            select.setItems(adapter, false, MultiSpinnerListener(field))
            select.setSelected(selected)
            themeHelper.applyInputTheme(listOf<TextView>(select))
        } else if (field.isSingleSelect) {
            val select = fieldView.findViewById<SingleSpinner>(R.id.label_edit)
            val adapter = ArrayAdapter<String>(requireActivity(), android.R.layout.simple_spinner_item)
            for (option in field.options()) {
                adapter.add(option.label())
            }
            // Leaves the spinner unselected when the value is empty or matches no option id;
            // otherwise the first option with an equal id is selected.
            select.setItems(adapter, SingleSpinnerListener)
            if (StringUtils.isNotEmpty(fieldValue)) {
                for (i in field.options().indices) {
                    if (fieldValue == field.options()[i].id) {
                        select.setSelected(i)
                        break
                    }
                }
            }
            themeHelper.applyInputTheme(listOf<TextView>(select))
        } else if (field.isRange) {
            val seekBar = fieldView.findViewById<DiscreteSlider>(R.id.label_edit)
            seekBar.setBackdropFillColor(ImageUtils.withAlpha(themeHelper.accentColor(), 1.0f))
            seekBar.setBackdropStrokeColor(ImageUtils.withAlpha(themeHelper.accentColor(), 1.0f))
            // Builds the slider thumb from the default drawable, tinted with the theme text color.
            seekBar.setThumb(BitmapDrawable(resources, ImageUtils.tint(requireActivity(), ImageUtils.decodeResource(resources, R.drawable.default_thumb), themeHelper.textColor())))
            if (StringUtils.isNotEmpty(fieldValue)) {
                // The value is taken as a slider position; toInt throws NumberFormatException for
                // text that is not an integer.
                seekBar.setPosition(fieldValue.toInt())
            }
            // One tick per value: for example, rangeMin 1 and rangeMax 10 give 10.
            seekBar.setTickMarkCount(field.rangeMax() - field.rangeMin() + 1)
            seekBar.setOnDiscreteSliderChangeListener(SliderChangeListener(seekBar))
        } else if (field.isDate) {
            val selectDate = fieldView.findViewById<TextView>(R.id.label_edit)
            themeHelper.applyInputTheme(listOf<TextView>(selectDate))
            // A stored date is shown as is, with no picker attached; only the placeholder case
            // gets a click listener.
            if (StringUtils.isNotEmpty(fieldValue)) {
                selectDate.text = fieldValue
            } else {
                // submitRequest compares against this exact text and sends an empty value while it
                // is still shown.
                selectDate.text = "Select Date"
                selectDate.setOnClickListener { v ->
                    val date = Date()
                    val dateSetListener = DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
                        val selectedDate = String.format("%02d/%02d/%d", dayOfMonth, month + 1, year) //month is 0 based, so we increment if by 1
                        selectDate.text = selectedDate
                    }
                    DatePickerDialog(requireActivity(), dateSetListener, date.year + 1900, date.month, date.date).show()
                }
            }
        } else {
            val text = fieldView.findViewById<EditText>(R.id.label_edit)
            themeHelper.applyInputTheme(listOf<TextView>(text))
            text.setText(fieldValue)
            // Only the first field takes focus, and only when it is free text.
            if (position == 0) {
                text.requestFocus()
            }
        }
    }

    /**
     * Checks the standard fields in a fixed order: name, phone, email, location, description, job
     * type, scheduled date, then each additional field. Each check applies only when the
     * validation rules require it for the current customer type. The first failure focuses its
     * input where there is one, shows a translated error, re-enables the button and returns, so
     * only one error shows per attempt.
     */
    private fun submitRequest() {
        // The !! throws if onCreate has not set featureId.
        val helper = JobRequestHelper(requireActivity(), featureId!!, appContext())

        val name = requireView().findViewById<EditText>(R.id.name_edit).text.toString()
        val email = requireView().findViewById<EditText>(R.id.email_edit).text.toString()
        val phone = requireView().findViewById<EditText>(R.id.phone_edit).text.toString()
        val description = requireView().findViewById<EditText>(R.id.description_edit).text.toString()
        val jobTypeSpinner = requireView().findViewById<SingleSpinner>(R.id.job_type)
        val jobTypePosition = jobTypeSpinner.selected
        // No selection gives an empty id, which fails the job type check when job type is
        // required.
        val jobTypeId = if (jobTypePosition != null) jobConfig.jobTypes()[jobTypePosition].id else ""
        // The !! throws when the config has no customer type value; the additional fields getter
        // has the same requirement.
        val customerType = jobConfig.customerTypeState().value()!!

        //name check
        if (jobConfig.validationRules().isNameRequired(customerType)) {
            if (StringUtils.isEmpty(name)) {
                val nameEdit = requireView().findViewById<EditText>(R.id.name_edit)
                nameEdit.requestFocus()
                ToastUtil.showError(activity, localizer().translate("jobs.message.name_empty"))
                enableSubmitButton()
                return
            }
        }

        //phone check
        if (jobConfig.validationRules().isPhoneRequired(customerType)) {
            if (StringUtils.isEmpty(phone)) {
                val phoneEdit = requireView().findViewById<EditText>(R.id.phone_edit)
                phoneEdit.requestFocus()
                ToastUtil.showError(activity, localizer().translate("jobs.message.phone_empty"))
                enableSubmitButton()
                return
            }
        }

        //email check
        if (jobConfig.validationRules().isEmailRequired(customerType)) {
            if (StringUtils.isEmpty(email)) {
                val emailEdit = requireView().findViewById<EditText>(R.id.email_edit)
                emailEdit.requestFocus()
                ToastUtil.showError(activity, localizer().translate("jobs.message.email_empty"))
                enableSubmitButton()
                return
            }
        }

        //location check
        if (jobConfig.validationRules().isLocationRequired(customerType)) {
            // A required location needs both a chosen place and non-empty address text; either one
            // missing gives the same message.
            if (selectedPlace == null) {
                ToastUtil.showError(activity, localizer().translate("jobs.message.location_empty"))
                enableSubmitButton()
                return
            } else {
                val addressEdit = requireView().findViewById<EditText>(R.id.selected_location_address)
                val address = addressEdit.text.toString()
                if (StringUtils.isEmpty(address)) {
                    ToastUtil.showError(activity, localizer().translate("jobs.message.location_empty"))
                    enableSubmitButton()
                    return
                }
            }
        }

        //description check
        if (jobConfig.validationRules().isDescriptionRequired(customerType)) {
            if (StringUtils.isEmpty(description)) {
                val descriptionEdit = requireView().findViewById<EditText>(R.id.description_edit)
                descriptionEdit.requestFocus()
                ToastUtil.showError(activity, localizer().translate("jobs.message.description_empty"))
                enableSubmitButton()
                return
            }
        }

        //job type check
        if (jobConfig.validationRules().isJobTypeRequired(customerType)) {
            if (StringUtils.isEmpty(jobTypeId)) {
                val jobType = requireView().findViewById<SingleSpinner>(R.id.job_type)
                jobType.requestFocus()
                ToastUtil.showError(activity, localizer().translate("jobs.message.job_type_empty"))
                enableSubmitButton()
                return
            }
        }

        //scheduled date check
        if (jobConfig.validationRules().isScheduledDateRequired(customerType)) {
            if (scheduledDate == null) {
                val scheduledDateView = requireView().findViewById<TextView>(R.id.scheduled_date)
                scheduledDateView.requestFocus()
                ToastUtil.showError(activity, localizer().translate("jobs.message.scheduled_time_empty"))
                enableSubmitButton()
                return
            }
        }

        // The getter rebuilds the list from jobConfig. It must match the list that
        // additionalFieldViews was built from, because views are looked up and cast by index.
        val additionalFields = additionalFields
        val additionalFieldsJson = JsonBuilder()
        if (additionalFields.isNotEmpty()) {
            for (i in additionalFields.indices) {
                var fieldValue: String
                val fieldView = additionalFieldViews[i]
                val fieldViewInput = fieldView.findViewById<View>(R.id.label_edit)
                val additionalField = additionalFields[i]
                // Joins the ids of the checked options with commas, in option order: flags [true,
                // false, true] over ids a, b, c give "a,c". No checked options give "".
                if (additionalField.isMultiSelect) {
                    val multiSpinner = fieldViewInput as MultiSpinner
                    val selected = multiSpinner.getSelected()
                    fieldValue = ""
                    for (j in additionalField.options().indices) {
                        if (selected[j]) {
                            if (StringUtils.isEmpty(fieldValue)) {
                                fieldValue = additionalField.options()[j].id
                            } else {
                                fieldValue = fieldValue + "," + additionalField.options()[j].id
                            }
                        }
                    }
                } else if (additionalField.isSingleSelect) {
                    val singleSpinner = fieldViewInput as SingleSpinner
                    val position = singleSpinner.getSelected()
                    // No selection gives an empty value.
                    fieldValue = if (position != null) additionalField.options()[position].id else ""
                } else if (additionalField.isRange) {
                    val slider = fieldViewInput as DiscreteSlider
                    val position = slider.position
                    // The slider position counts from rangeMin: with rangeMin 3 and position 2 the
                    // value sent is "5".
                    val optionValue = additionalField.rangeMin() + position
                    fieldValue = optionValue.toString()
                } else if (additionalField.isDate) {
                    val dateField = fieldViewInput as TextView
                    fieldValue = dateField.text.toString()
                    if (fieldValue == "Select Date") {
                        fieldValue = ""
                    }
                } else {
                    val editText = fieldViewInput as EditText
                    fieldValue = editText.text.toString()
                }
                // Only a field that is both required and enforced blocks submission; other empty
                // fields are still sent as empty strings.
                if (additionalField.isRequired && additionalField.isEnforced && StringUtils.isEmpty(fieldValue)) {
                    ToastUtil.showError(activity, additionalField.label() + " " + localizer().translate("profile.message.empty"))
                    fieldViewInput.requestFocus()
                    enableSubmitButton()
                    return //additional field not filled
                }
                // Every additional field id is written, including empty ones, keyed by the field
                // id.
                additionalFieldsJson.putString(additionalField.id, fieldValue)
            }
        }
        val validationRules = jobConfig.validationRules()
        var location: JSONObject? = null
        // The location object is built only when location is required, and is null otherwise. The
        // earlier location check has already returned when selectedPlace is null, so the !! holds
        // here. A null latLng passes null coordinates to putDouble.
        if (validationRules.isLocationRequired(customerType)) {
            val locationSearch = JsonBuilder()
            locationSearch.putDouble("lat", selectedPlace!!.latLng?.latitude)
            locationSearch.putDouble("lng", selectedPlace!!.latLng?.longitude)
            val addressEdit = requireView().findViewById<EditText>(R.id.selected_location_address)
            locationSearch.putString("address", addressEdit.text.toString())
            val locationSearchJson = locationSearch.build()
            location = locationSearchJson
        }
        // scheduledDate is passed as is, and the additional fields go in as the built JSON object.
        val jobCreateRequest = JobCreateRequest(location, customerType, jobTypeId, name, email, phone, description, scheduledDate, additionalFieldsJson.build())
        helper.submit(jobCreateRequest, object : DataCallback<JSONObject> {
            // Success closes the hosting activity, so the button is not re-enabled.
            override fun onSuccess(data: JSONObject) {
                ToastUtil.showSuccess(activity, "Job request sent")
                activity?.finish()
            }

            override fun onError(errors: List<String>) {
                ToastUtil.showError(activity, errors.joinToString(", "))
                // The button is only touched while the fragment is active, because requireView
                // throws once the view is gone.
                if (isFragmentActive) enableSubmitButton()
            }
        })
    }

    /**
     * Undoes the disabled state and 0.7 alpha set by the request button's click listener.
     */
    private fun enableSubmitButton() {
        requireView().findViewById<Button>(R.id.request).isEnabled = true
        requireView().findViewById<Button>(R.id.request).alpha = 1.0f
    }

    /**
     * Recomputed on every read from jobConfig's current customer type, so it follows whichever
     * config was last stored.
     */
    private val additionalFields: AdditionalFieldList
        get() {
            val customerType = jobConfig.customerTypeState().value()!!
            return jobConfig.additionalFields(customerType)
        }

    /**
     * Uses the same type order as bindAdditionalField and submitRequest, so each inflated layout
     * matches the casts made later.
     */
    private fun createFieldView(layoutInflater: LayoutInflater, additionalField: AdditionalField): View {
        return if (additionalField.isMultiSelect) {
            layoutInflater.inflate(R.layout.user_multi_select_field, null, false)
        } else if (additionalField.isSingleSelect) {
            layoutInflater.inflate(R.layout.user_single_select_field, null, false)
        } else if (additionalField.isRange) {
            layoutInflater.inflate(R.layout.user_range_field, null, false)
        } else if (additionalField.isDate) {
            layoutInflater.inflate(R.layout.user_date_field, null, false)
        } else {
            layoutInflater.inflate(R.layout.user_free_text_field, null, false)
        }
    }

    /**
     * Decides card visibility from formLoader's config, and builds additional fields and job types
     * from jobConfig. It hides every standard card and divider first, then shows each card that
     * any entry of the customer type's field list asks for. Several entries may show the same
     * card. Stars are only ever made visible here, never hidden.
     */
    private fun populateForm() {
        val config = formLoader!!.config()
        val customerType = config.customerTypeState().value()!!
        val fieldsForCustomerType = config.fieldsFor(customerType)
        requireView().findViewById<RelativeLayout>(R.id.email_card).visibility = View.GONE
        requireView().findViewById<View>(R.id.email_divider).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.phone_card).visibility = View.GONE
        requireView().findViewById<View>(R.id.phone_divider).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.name_card).visibility = View.GONE
        requireView().findViewById<View>(R.id.customer_details_divider).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.job_type_card).visibility = View.GONE
        requireView().findViewById<View>(R.id.job_type_divider).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.description_card).visibility = View.GONE
        requireView().findViewById<View>(R.id.description_divider).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.select_location_container).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.scheduled_date_card).visibility = View.GONE
        requireView().findViewById<View>(R.id.scheduled_time_divider).visibility = View.GONE
        // An entry's isStarred flag marks the star on each card that the same entry shows.
        for (formFields in fieldsForCustomerType) {
            if (formFields.showEmail()) {
                (requireView().findViewById<RelativeLayout>(R.id.email_card)).visibility = View.VISIBLE
                (requireView().findViewById<View>(R.id.email_divider)).visibility = View.VISIBLE
                (requireView().findViewById<TextView>(R.id.email_label)).text = localizer().translate("job.labels.customer_email")
                if (formFields.isStarred) {
                    (requireView().findViewById<TextView>(R.id.email_star)).visibility = View.VISIBLE
                }
            }
            if (formFields.showPhone()) {
                (requireView().findViewById<RelativeLayout>(R.id.phone_card)).visibility = View.VISIBLE
                (requireView().findViewById<View>(R.id.phone_divider)).visibility = View.VISIBLE
                (requireView().findViewById<TextView>(R.id.phone_label)).text = localizer().translate("job.labels.customer_phone")
                if (formFields.isStarred) {
                    (requireView().findViewById<TextView>(R.id.phone_star)).visibility = View.VISIBLE
                }
            }
            if (formFields.showName()) {
                (requireView().findViewById<RelativeLayout>(R.id.name_card)).visibility = View.VISIBLE
                (requireView().findViewById<View>(R.id.customer_details_divider)).visibility = View.VISIBLE
                (requireView().findViewById<TextView>(R.id.name_label)).text = localizer().translate("job.labels.customer_name")
                if (formFields.isStarred) {
                    (requireView().findViewById<TextView>(R.id.name_star)).visibility = View.VISIBLE
                }
            }
            if (formFields.showLocation()) {
                (requireView().findViewById<RelativeLayout>(R.id.select_location_container)).visibility = View.VISIBLE
                (requireView().findViewById<TextView>(R.id.select_location_label)).text = localizer().translate("job.labels.select_location")
            }
            if (formFields.showJobType()) {
                (requireView().findViewById<RelativeLayout>(R.id.job_type_card)).visibility = View.VISIBLE
                (requireView().findViewById<View>(R.id.job_type_divider)).visibility = View.VISIBLE
                (requireView().findViewById<TextView>(R.id.job_type_label)).text = localizer().translate("job.labels.job_type")
                if (formFields.isStarred) {
                    (requireView().findViewById<TextView>(R.id.job_type_star)).visibility = View.VISIBLE
                }
            }
            if (formFields.showDescription()) {
                (requireView().findViewById<RelativeLayout>(R.id.description_card)).visibility = View.VISIBLE
                (requireView().findViewById<View>(R.id.description_divider)).visibility = View.VISIBLE
                (requireView().findViewById<TextView>(R.id.description_label)).text = localizer().translate("job.labels.description")
                if (formFields.isStarred) {
                    (requireView().findViewById<TextView>(R.id.description_star)).visibility = View.VISIBLE
                }
            }
            if (formFields.showScheduledDate) {
                (requireView().findViewById<RelativeLayout>(R.id.scheduled_date_card)).visibility = View.VISIBLE
                (requireView().findViewById<View>(R.id.scheduled_time_divider)).visibility = View.VISIBLE
                (requireView().findViewById<TextView>(R.id.scheduled_date_label)).text = localizer().translate("job.labels.scheduled_time")
                (requireView().findViewById<TextView>(R.id.scheduled_date)).text = DateFormatter.format(scheduledDate)
                if (formFields.isStarred) {
                    requireView().findViewById<TextView>(R.id.scheduled_date_star).visibility = View.VISIBLE
                }
            }
        }

        val additionalFields = additionalFields
        val layoutInflater = LayoutInflater.from(activity)
        // Views are inflated only while the list is still empty, so a second populateForm call
        // does not add duplicates; the views keep the field order of the first call.
        if (additionalFields.isNotEmpty() && additionalFieldViews.size == 0) {
            for (i in additionalFields.indices) {
                val fieldView = createFieldView(layoutInflater, additionalFields[i])
                bindAdditionalField(additionalFields, i, fieldView, "")
                additionalFieldViews.add(fieldView)
                (requireView().findViewById<LinearLayout>(R.id.additional_fields_card)).addView(fieldView)
            }
        }

        val jobTypeAdapter = ArrayAdapter<String>(requireActivity(), android.R.layout.simple_spinner_item)
        for (jobType in jobConfig.jobTypes()) {
            jobTypeAdapter.add(jobType.title)
        }
        val spinner = requireView().findViewById<SingleSpinner>(R.id.job_type)
        // Picking a job type does nothing here; submitRequest reads the spinner position directly.
        spinner.setItems(jobTypeAdapter, NoOpItemSelectedListener )
        // Once the access check runs the callback, the form selects the first job type and
        // pre-fills name, email and phone from the signed-in user. The !! throws when there is no
        // current user.
        AccessChecker.check(activity, appContext(), object : ActionCallback {
            override fun onAction() {
                val user = session().currentUser()
                requireView().findViewById<SingleSpinner>(R.id.job_type).setSelected(0)
                requireView().findViewById<EditText>(R.id.name_edit).setText(user!!.name())
                requireView().findViewById<EditText>(R.id.email_edit).setText(user.email())
                requireView().findViewById<EditText>(R.id.phone_edit).setText(user.phone())
            }
        })
    }

    /**
     * Refreshing only reloads the config, and loadConfig skips the fetch once the config is
     * loaded.
     */
    override fun refresh() {
        loadConfig()
    }

    override fun loadConfig() {
        // A failed fetch only shows a toast and does not mark the config as loaded, so a later
        // refresh tries again.
        if (!isConfigLoaded) {
            formLoader!!.fetch(object : DataCallback<JobConfig> {
                override fun onError(errors: List<String>) {
                    ToastUtil.show(activity, "Unable to load configuration")
                }

                override fun onSuccess(data: JobConfig) {
                    // A result that arrives after the fragment is inactive is dropped, because
                    // populateForm needs the view.
                    if (isFragmentActive) {
                        jobConfig = data
                        populateForm()
                        onConfigLoaded()
                    }
                }
            })
        }
    }

    override fun bindListeners() {
        // Tapping the location card only shows a message; nothing here sets selectedPlace.
        requireView().findViewById<RelativeLayout>(R.id.location_card).setOnClickListener { ToastUtil.show(activity, "Place picking is currently unavailable") }
        requireView().findViewById<Button>(R.id.request).setOnClickListener {
            // Disabling and dimming the button before submitting blocks repeat taps; every early
            // return in submitRequest and the error callback must re-enable it.
            requireView().findViewById<Button>(R.id.request).isEnabled = false
            requireView().findViewById<Button>(R.id.request).alpha = .7f
            submitRequest()
        }
        requireView().findViewById<TextView>(R.id.scheduled_date).setOnClickListener {

            // The picker opens at the current time rather than at the stored scheduledDate;
            // choosing a date updates both the field and the label.
            val builder = DateTimePickerDialog.Builder(childFragmentManager)
            builder.setOnDateSelectedListener(object : DateSelectedListener {
                override fun onDateSelected(date: Date) {
                    scheduledDate = date
                    requireView().findViewById<TextView>(R.id.scheduled_date).text = DateFormatter.format(scheduledDate)
                }
            })
            builder.setDate(Date())
            builder.build().show()
        }
    }

    override fun setupMap() {
        // Reuses a map fragment already attached to the container, so recreating the view does not
        // add a second one.
        mapFragment = childFragmentManager.findFragmentById(R.id.map_container) as SupportMapFragment?
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance()
            val ft = childFragmentManager.beginTransaction()
            ft.replace(R.id.map_container, mapFragment!!)
            ft.commit()
        }
    }

    /**
     * Applies card, button, input and label themes, then colors the location label with the text
     * color and every divider with the accent color.
     */
    override fun applyTheme() {
        val themeHelper = themeHelper()
        themeHelper.applyCardTheme(requireView().findViewById<LinearLayout>(R.id.top_card))
        themeHelper.applyCardTheme(requireView().findViewById<LinearLayout>(R.id.customer_details_card))
        themeHelper.applyCardTheme(requireView().findViewById<RelativeLayout>(R.id.location_card))
        themeHelper.applyButtonTheme(listOf(requireView().findViewById(R.id.request)))
        themeHelper.applyInputTheme(listOf(
                requireView().findViewById(R.id.name_edit),
                requireView().findViewById(R.id.email_edit),
                requireView().findViewById(R.id.phone_edit),
                requireView().findViewById(R.id.job_type),
                requireView().findViewById(R.id.scheduled_date),
                requireView().findViewById(R.id.description_edit),
                requireView().findViewById(R.id.selected_location_address)))
        themeHelper.applyLabelTheme(listOf(
                requireView().findViewById(R.id.job_type_label),
                requireView().findViewById(R.id.description_label),
                requireView().findViewById(R.id.scheduled_date_label),
                requireView().findViewById(R.id.name_label),
                requireView().findViewById(R.id.email_label),
                requireView().findViewById(R.id.phone_label)))
        requireView().findViewById<TextView>(R.id.select_location_label).setTextColor(themeHelper.textColor())
        requireView().findViewById<View>(R.id.email_divider).setBackgroundColor(themeHelper.accentColor())
        requireView().findViewById<View>(R.id.phone_divider).setBackgroundColor(themeHelper.accentColor())
        requireView().findViewById<View>(R.id.job_type_divider).setBackgroundColor(themeHelper.accentColor())
        requireView().findViewById<View>(R.id.description_divider).setBackgroundColor(themeHelper.accentColor())
        requireView().findViewById<View>(R.id.customer_details_divider).setBackgroundColor(themeHelper.accentColor())
        requireView().findViewById<View>(R.id.scheduled_time_divider).setBackgroundColor(themeHelper.accentColor())
    }

    override fun getLayoutResId(): Int {
        return R.layout.new_job
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (isFragmentActive) {

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! calls throw when the fragment is created without arguments; FormLoader is built
        // here so loadConfig can use it later.
        featureId = arguments!!.getString("feature_id")
        formLoader = FormLoader(requireActivity(), featureId!!, appContext())
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
