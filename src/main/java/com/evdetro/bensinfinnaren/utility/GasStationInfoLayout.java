/*
 * Custom info panel that shows one selected station: its logo or company name, today's opening
 * hours, an on or off icon per service and a brand color scheme. Every constructor inflates the
 * station_info layout into this view and caches its child views, which update() then fills.
 * update(null) hides the panel; otherwise the company's paid status from CompanyDataSource chooses
 * between logo with brand colors and plain name with grey colors. Every color scheme passes
 * through setAllColors, which builds the background and button drawables.
 */
package com.evdetro.bensinfinnaren.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdetro.bensinfinnaren.R;
import com.evdetro.bensinfinnaren.database.CompanyDataSource;
import com.evdetro.bensinfinnaren.model.GasStation;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

public class GasStationInfoLayout extends LinearLayout
{
	/**
	 * Corner radii in pixels for the panel background: two opposite corners are round, the other
	 * two nearly square.
	 */
	private final static float CORNER_ROUND_RADIE = 55.0f;
	private final static float CORNER_EDGE_RADIE = 5.0f;

	/**
	 * Kept from setup for the paid-status lookups and string resources.
	 */
	private Context context;

	RelativeLayout windowLayout;
	TextView stationName;
	TextView stationOpeninghours;
	ImageView logo;
	ImageView e85;
	ImageView b95;
	ImageView b98;
	ImageView diesel;
	ImageView cng;
	ImageView rme;
	ImageView washer;
	ImageView manned;
	Button close;
	Button directions;

	@SuppressLint("NewApi")
	public GasStationInfoLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// setup runs in each constructor, so the child views exist whether the panel comes from
		// XML or from code.
		setup(context);
	}

	public GasStationInfoLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setup(context);
	}

	public GasStationInfoLayout(Context context)
	{
		super(context);
		setup(context);
	}

	private void setup(Context context)
	{
		this.context = context;

		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflates with this as the root, so the layout's views become children of this
		// LinearLayout and the findViewById calls below can reach them.
		inflater.inflate(R.layout.station_info, this);

		// Each id must exist in station_info with the cast view type; findViewById returns null
		// for an id it cannot find.
		windowLayout = (RelativeLayout) findViewById(R.id.main_station_info_layout);
		stationName = (TextView) findViewById(R.id.station_info_name);
		stationOpeninghours = (TextView) findViewById(R.id.station_info_opening_hours);
		logo = (ImageView) findViewById(R.id.station_info_logo);
		e85 = (ImageView) findViewById(R.id.station_info_e85);
		b95 = (ImageView) findViewById(R.id.station_info_95);
		b98 = (ImageView) findViewById(R.id.station_info_98);
		diesel = (ImageView) findViewById(R.id.station_info_diesel);
		cng = (ImageView) findViewById(R.id.station_info_cng);
		rme = (ImageView) findViewById(R.id.station_info_rme);
		washer = (ImageView) findViewById(R.id.station_info_washer);
		manned = (ImageView) findViewById(R.id.station_info_manned);
		close = (Button) findViewById(R.id.station_info_close);
		directions = (Button) findViewById(R.id.station_info_directions);
	}

	/**
	 * Updates the info window with data from the station, or hides it if the station is null.
	 * @param station
	 */
	public void update(GasStation station)
	{
		if (station != null)
		{
			// Made visible first so a panel hidden by an earlier null update shows again when
			// refilled.
			this.setVisibility(View.VISIBLE);
			setLogoOrText(station.company);
			setOpeningHours(station);
			setServices(station);
			setColorsBasedOnCompany(station.company);
		}
		else
		{
			this.setVisibility(View.GONE);
		}
	}

	private void setLogoOrText(CompanyServiceStringHandler.Company company)
	{
		// Paying companies show their logo drawable in place of the name text; others show the
		// display name from CompanyServiceStringHandler.
		if (CompanyDataSource.hasPaid(context, company))
		{
			logo.setVisibility(View.VISIBLE);
			logo.setImageResource(Utility.getLogoForCompany(company));
			stationName.setVisibility(View.GONE);
		}
		else
		{
			logo.setVisibility(View.GONE);
			stationName.setVisibility(View.VISIBLE);
			stationName.setText(CompanyServiceStringHandler.getStringFromCompany(company));
		}
	}

	private void setOpeningHours(GasStation station)
	{
		// Reset to visible each time, since a previous station may have left it INVISIBLE.
		stationOpeninghours.setVisibility(View.VISIBLE);
		if (station.allday)
		{
			stationOpeninghours.setText(context.getString(R.string.allday));
		}
		else
		{
			// DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7) in the default time zone; e.g. on a
			// Saturday it is 7, so getOpeningHourBasedOnDay returns station.saturday.
			int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
			String today = station.getOpeningHourBasedOnDay(dayOfWeek);

			// Hide the hours while keeping their space if none are set for today
			if (today.equals(""))
			{
				stationOpeninghours.setVisibility(View.INVISIBLE);
			}
			else
			{
				Locale local = getResources().getConfiguration().locale;
				DateFormatSymbols symbols = new DateFormatSymbols(local);
				// getWeekdays() is indexed by the same Calendar constants, with an empty entry at
				// 0, so dayNames[dayOfWeek] names today in the display locale, e.g. "(Saturday): "
				// followed by the hours.
				String[] dayNames = symbols.getWeekdays();

				stationOpeninghours.setText("(" + dayNames[dayOfWeek] + "): " + today);
			}
		}
	}

	private void setServices(GasStation station)
	{
		// Each icon shows its normal drawable when the station has that service and its _off
		// variant otherwise.
		if (station.isFuelAvailable(CompanyServiceStringHandler.Service.e85))
		{
			e85.setImageResource(R.drawable.serv_e85);
		}
		else
		{
			e85.setImageResource(R.drawable.serv_e85_off);
		}
		if (station.isFuelAvailable(CompanyServiceStringHandler.Service.b95))
		{
			b95.setImageResource(R.drawable.serv_b95);
		}
		else
		{
			b95.setImageResource(R.drawable.serv_b95_off);
		}
		if (station.isFuelAvailable(CompanyServiceStringHandler.Service.b98))
		{
			b98.setImageResource(R.drawable.serv_b98);
		}
		else
		{
			b98.setImageResource(R.drawable.serv_b98_off);
		}
		if (station.isFuelAvailable(CompanyServiceStringHandler.Service.diesel))
		{
			diesel.setImageResource(R.drawable.serv_diesel);
		}
		else
		{
			diesel.setImageResource(R.drawable.serv_diesel_off);
		}
		if (station.isFuelAvailable(CompanyServiceStringHandler.Service.cng))
		{
			cng.setImageResource(R.drawable.serv_cng);
		}
		else
		{
			cng.setImageResource(R.drawable.serv_cng_off);
		}
		if (station.isFuelAvailable(CompanyServiceStringHandler.Service.rme))
		{
			rme.setImageResource(R.drawable.serv_rme);
		}
		else
		{
			rme.setImageResource(R.drawable.serv_rme_off);
		}
		if (station.isFuelAvailable(CompanyServiceStringHandler.Service.washer_fluid))
		{
			washer.setImageResource(R.drawable.serv_washerfluid);
		}
		else
		{
			washer.setImageResource(R.drawable.serv_washerfluid_off);
		}
		if (station.isFuelAvailable(CompanyServiceStringHandler.Service.manned))
		{
			manned.setImageResource(R.drawable.serv_manned);
		}
		else
		{
			manned.setImageResource(R.drawable.serv_manned_off);
		}
	}

	private void setColorsBasedOnCompany(CompanyServiceStringHandler.Company company)
	{
		// Unpaid companies always get the grey scheme, whatever their brand.
		if (CompanyDataSource.hasPaid(context, company))
		{
			// Pump and PumpSamarbete share one scheme; of the Company values only Other reaches
			// setDefaultColors.
			if (company.equals(CompanyServiceStringHandler.Company.St1))
			{
				setSt1Colors();
			}
			else if (company.equals(CompanyServiceStringHandler.Company.Bilisten))
			{
				setBilistenColors();
			}
			else if (company.equals(CompanyServiceStringHandler.Company.Pump)
					|| company.equals(CompanyServiceStringHandler.Company.PumpSamarbete))
			{
				setPumpColors();
			}
			else if (company.equals(CompanyServiceStringHandler.Company.Jet))
			{
				setJetColors();
			}
			else if (company.equals(CompanyServiceStringHandler.Company.OkQ8))
			{
				setOkQ8Colors();
			}
			else if (company.equals(CompanyServiceStringHandler.Company.Statoil))
			{
				setStatoilColors();
			}
			else if (company.equals(CompanyServiceStringHandler.Company.Tanka))
			{
				setTankaColors();
			}
			else if (company.equals(CompanyServiceStringHandler.Company.Preem))
			{
				setPreemColors();
			}
			else if (company.equals(CompanyServiceStringHandler.Company.QStar))
			{
				setQstarColors();
			}
			else if (company.equals(CompanyServiceStringHandler.Company.Shell))
			{
				setShellColors();
			}
			else
			{
				setDefaultColors();
			}
		}
		else
		{
			setGenericColors();
		}
	}

	private void setGenericColors()
	{
		// Black stroke, grey gradient, black name text, and black buttons with white text.
		Resources r = getResources();
		int genericColor1 = r.getColor(R.color.genericGrey);
		int genericColor2 = r.getColor(R.color.genericGrey2);
		int black = r.getColor(R.color.black);
		int white = r.getColor(R.color.white);

		setAllColors(black, genericColor1, genericColor2, black, black, white);
	}

	private void setDefaultColors()
	{
		// Blue stroke, text and buttons over a white background, with white button text.
		Resources r = getResources();
		int blue = r.getColor(R.color.AF_blue);
		int white = r.getColor(R.color.white);

		setAllColors(blue, white, white, blue, blue, white);
	}

	private void setBilistenColors()
	{
		// White stroke, name and buttons on a solid dark blue background, with dark blue button
		// text.
		Resources r = getResources();
		int darkBlue = r.getColor(R.color.bilistenBlue1);
		int lightBlue = r.getColor(R.color.bilistenBlue2);
		int white = r.getColor(R.color.white);

		setAllColors(white, darkBlue, darkBlue, white, white, darkBlue);
	}

	private void setPumpColors()
	{
		// White stroke, name and buttons on solid Pump blue, with blue button text.
		Resources r = getResources();
		int darkBlue = r.getColor(R.color.PumpBlue);
		int white = r.getColor(R.color.white);

		setAllColors(white, darkBlue, darkBlue, white, white, darkBlue);
	}

	private void setJetColors()
	{
		// Dark blue stroke, text and buttons on an orange gradient from the darker orange at the
		// bottom to the lighter at the top; button text is light orange.
		Resources r = getResources();
		int darkBlue = r.getColor(R.color.jetBlue);
		int lightOrange = r.getColor(R.color.jetOrange);
		int darkOrange = r.getColor(R.color.jetOrange2);

		setAllColors(darkBlue, darkOrange, lightOrange, darkBlue, darkBlue, lightOrange);
	}

	private void setOkQ8Colors()
	{
		// Red stroke and buttons, white background and button text, blue name text.
		Resources r = getResources();
		int blue = r.getColor(R.color.okq8Blue);
		int blue2 = r.getColor(R.color.okq8Blue2);
		int red = r.getColor(R.color.okq8Red);
		int white = r.getColor(R.color.white);

		setAllColors(red, white, white, blue, red, white);
	}

	private void setSt1Colors()
	{
		// Red stroke and buttons, orange gradient, black name text, orange button text.
		Resources r = getResources();
		int red = r.getColor(R.color.st1Red);
		int black = r.getColor(R.color.st1Black);
		int orange = r.getColor(R.color.st1Orange);
		int orange2 = r.getColor(R.color.st1Orange2);

		setAllColors(red, orange, orange2, black, red, orange);
	}

	private void setStatoilColors()
	{
		// Orange stroke and buttons, white background and button text, grey name text.
		Resources r = getResources();
		int white = r.getColor(R.color.white);
		int grey = r.getColor(R.color.statoilGrey);
		int lightGrey = r.getColor(R.color.statoilLightGrey);
		int orange = r.getColor(R.color.statoilOrange);

		setAllColors(orange, white, white, grey, orange, white);

	}

	private void setTankaColors()
	{
		// Blue stroke, text and buttons over the two Tanka background colors; button text uses
		// tankaWhite.
		Resources r = getResources();
		int blue = r.getColor(R.color.tankaBlue);

		int white = r.getColor(R.color.tankaWhite);
		int bg1 = r.getColor(R.color.tankaBg1);
		int bg2 = r.getColor(R.color.tankaBg2);

		setAllColors(blue, bg1, bg2, blue, blue, white);
	}

	private void setPreemColors()
	{
		// Green stroke, text and buttons over a yellow gradient, with yellow button text.
		Resources r = getResources();
		int green = r.getColor(R.color.preemGreen);
		int yellow = r.getColor(R.color.preemYellow);
		int yellow2 = r.getColor(R.color.preemYellow2);

		setAllColors(green, yellow, yellow2, green, green, yellow);
	}

	private void setQstarColors()
	{
		// Yellow stroke, text and buttons on solid red, with red button text.
		Resources r = getResources();
		int red = r.getColor(R.color.qstarRed);
		int red2 = r.getColor(R.color.qstarRed2);
		int yellow = r.getColor(R.color.qstarYellow);

		setAllColors(yellow, red, red, yellow, yellow, red);
	}

	private void setShellColors()
	{
		// Red stroke, text and buttons over a yellow gradient, with yellow button text.
		Resources r = getResources();
		int shellRed = r.getColor(R.color.shellRed);
		int shellYellow = r.getColor(R.color.shellYellow);
		int shellYellow2 = r.getColor(R.color.shellYellow2);

		setAllColors(shellRed, shellYellow, shellYellow2, shellRed, shellRed, shellYellow);
	}

	/**
	 * Applies one scheme: strokeColor outlines the panel, colorBgLin1 and colorBgLin2 fill it from
	 * bottom to top, stationNameColor colors both text views, and buttonBg with buttonText styles
	 * the close and directions buttons.
	 */
	private void setAllColors(int strokeColor,
			int colorBgLin1, int colorBgLin2,
			int stationNameColor,
			int buttonBg,
			int buttonText)
	{
		// One drawable instance serves both this view and windowLayout, so a later change to it
		// shows on both.
		Drawable bgDraw = getLinearBg(colorBgLin1, colorBgLin2, strokeColor);

		// Set background layout
		setBackgroundDrawable(bgDraw);

		// Set close button color
		close.setBackgroundDrawable(getBtnBg(buttonBg));
		// close and directions each get a fresh drawable from getBtnBg, so the two buttons share
		// no drawable state.
		close.setTextColor(buttonText);

		// Set directions button color
		directions.setBackgroundDrawable(getBtnBg(buttonBg));
		directions.setTextColor(buttonText);

		// Set background
		windowLayout.setBackgroundDrawable(bgDraw);

		// Set text color
		stationName.setTextColor(stationNameColor);
		stationOpeninghours.setTextColor(stationNameColor);
	}

	private Drawable getLinearBg(int color1, int color2, int strokeColor)
	{
		// BOTTOM_TOP puts color1 at the bottom edge and color2 at the top.
		GradientDrawable gradientDrawable = new GradientDrawable(Orientation.BOTTOM_TOP, new int[] { color1, color2 });
		gradientDrawable.mutate();
		gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		// setCornerRadii takes x and y radius pairs for top-left, top-right, bottom-right and
		// bottom-left, so top-left and bottom-right get 55 and the other two get 5.
		gradientDrawable.setCornerRadii(
				new float[] { CORNER_ROUND_RADIE, CORNER_ROUND_RADIE,
						CORNER_EDGE_RADIE, CORNER_EDGE_RADIE,
						CORNER_ROUND_RADIE, CORNER_ROUND_RADIE,
						CORNER_EDGE_RADIE, CORNER_EDGE_RADIE });

		// Outline 3 pixels wide in the stroke color.
		gradientDrawable.setStroke(3, strokeColor);

		return gradientDrawable;
	}

	private Drawable getBtnBg(int color)
	{
		// Three equal color stops make the gradient a solid fill; the 15-pixel radius rounds all
		// four corners.
		GradientDrawable gradientDrawable = new GradientDrawable(Orientation.TL_BR, new int[] { color, color, color });
		gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		gradientDrawable.setCornerRadius(15.0f);

		return gradientDrawable;
	}
}
